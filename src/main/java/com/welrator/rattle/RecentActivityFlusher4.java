/*
 * Flusher step: the inherited onCreate starts RecentActivityFlusher5, then finishes itself.
 */
package com.welrator.rattle;

public class RecentActivityFlusher4 extends RecentActivityFlusher {
	
	public RecentActivityFlusher4() {
	    super();
	    nextActivityClass = RecentActivityFlusher5.class;
    }
   
}

/*
 * Flusher step: the inherited onCreate starts RecentActivityFlusher6, then finishes itself.
 */
package com.welrator.rattle;

public class RecentActivityFlusher5 extends RecentActivityFlusher {
	
	public RecentActivityFlusher5() {
	    super();
	    nextActivityClass = RecentActivityFlusher6.class;
    }
   
}

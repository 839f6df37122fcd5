/*
 * Flusher step: the inherited onCreate starts RecentActivityFlusher4, then finishes itself.
 */
package com.welrator.rattle;

public class RecentActivityFlusher3 extends RecentActivityFlusher {
	
	public RecentActivityFlusher3() {
	    super();
	    nextActivityClass = RecentActivityFlusher4.class;
    }
   
}

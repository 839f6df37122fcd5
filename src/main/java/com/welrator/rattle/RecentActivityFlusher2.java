/*
 * Flusher step: the inherited onCreate starts RecentActivityFlusher3, then finishes itself.
 */
package com.welrator.rattle;

public class RecentActivityFlusher2 extends RecentActivityFlusher {
	
	public RecentActivityFlusher2() {
	    super();
	    nextActivityClass = RecentActivityFlusher3.class;
    }
   
}

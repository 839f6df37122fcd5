/*
 * Flusher step: the inherited onCreate starts RecentActivityFlusher2, then finishes itself.
 */
package com.welrator.rattle;

public class RecentActivityFlusher1 extends RecentActivityFlusher {
	
	public RecentActivityFlusher1() {
	    super();
	    nextActivityClass = RecentActivityFlusher2.class;
    }
   
    
}

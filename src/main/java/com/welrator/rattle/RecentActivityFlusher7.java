/*
 * Flusher step: the inherited onCreate starts RecentActivityFlusher8, then finishes itself.
 */
package com.welrator.rattle;

public class RecentActivityFlusher7 extends RecentActivityFlusher {
	
	public RecentActivityFlusher7() {
	    super();
	    nextActivityClass = RecentActivityFlusher8.class;
    }
   
}

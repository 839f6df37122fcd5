package com.welrator.rattle;

import android.os.Build;

public class RecentActivityFlusher6 extends RecentActivityFlusher {
	
	public RecentActivityFlusher6() {
	    super();
	    // Below API level 8 the chain skips the extra step and ends directly.
	    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){
	    	nextActivityClass = RecentActivityFlusher8.class;
	    }
	    else{
	    	nextActivityClass = RecentActivityFlusher7.class;
	    }
    }
   
}

package com.welrator.rattle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * One link in a chain of activities: each starts the next class and finishes itself. Subclasses
 * choose the next link in their constructors.
 */
public class RecentActivityFlusher extends Activity {
	
	/**
	 * Default target ends the chain immediately at the terminal activity.
	 */
	protected Class nextActivityClass = RecentActivityFlusher8.class;
   
   
    /** Called when the activity is first created. */  
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        
        // Start the next flusher in the chain, then close this one.
        Intent i1 = new Intent();
        i1.setClass(this, nextActivityClass);
        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
        Bundle extras = new Bundle();
        extras.putString("mode", "ACTIVITY_FLUSH");
        i1.putExtras(extras);
        startActivity(i1); 
        
        finish();
        
        
    } 
}

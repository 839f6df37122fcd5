package com.welrator.rattle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Terminal link of the flusher chain; it starts nothing and finishes at once.
 */
public class RecentActivityFlusher8 extends Activity {
	
    /** Called when the activity is first created. */  
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
         super.onCreate(savedInstanceState); 
        
        // Finishing here without starting anything else ends the chain.
        finish();
        
        
    } 
}

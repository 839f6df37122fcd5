package com.welrator.rattle;

import android.content.Context;
import android.widget.Toast;

/**
 * On an uncaught exception, releases the child lock and sound resources before handing off to the
 * previous default handler.
 */
public class RattleUnCaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private static final String TAG = "RattleUnCaughtExceptionHandler";
	private Thread.UncaughtExceptionHandler defaultUEH ;
	private RattleUtility rattelUtility;
	private Context context = null;
		
	
	public RattleUnCaughtExceptionHandler(Context _context){
		context = _context;
		rattelUtility = RattleUtility.GetInstance();
	    // Captured at construction, so this must be created before it is installed as the default
	    // handler, or it would delegate to itself.
	    defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread _thread, Throwable _e) {
		
		// The lock is released first so the user is not left trapped if a later step also fails;
		// a failing step, such as a toast on a thread without a looper, still lets the crash be
		// logged and handed on.
		try {
			rattelUtility.setChildLockSetting(context, 0);
			LockManager.disableLockActivity(context, context.getPackageManager());
			LockManager.simulateHomeButtonPress(context);
			
			SoundManager.GetInstance().cleanSoundPool();
			Toast.makeText(context, "Sorry, app encountered an error and disabled child lock.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			RattleUtility.logErrorMsg("uncaughtException", TAG, e);
		}
		RattleUtility.logErrorMsg("UnCaughtException", TAG, _e);
		defaultUEH.uncaughtException(_thread, _e);
		
	}


}

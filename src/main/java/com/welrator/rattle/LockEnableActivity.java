/*
 * Walks the user through making LockActivity the default handler of the home intent so the child
 * lock takes effect. onCreate takes the current home launcher class from the starting Intent.
 * onResume compares that class with LockActivity: if the system chooser or another app holds the
 * home role, it shows a toast and either sends the home intent again or switches to a screen
 * offering to clear that default. onPause clears homeLauncherClass and isFirstTimeCall so the next
 * resume asks the package manager again. The buttons enable the lock through a short AsyncTask,
 * open the default launcher's system details page, or turn the lock off.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class LockEnableActivity extends Activity {
	final static private String TAG = "LockEnableActivity";
	private RattleUtility rattleUtility;
	/**
	 * Extra key used by showInstalledAppDetails only when the API level is exactly FROYO;
	 * APP_PKG_NAME_21 covers the other levels below GINGERBREAD.
	 */
	private static final String APP_PKG_NAME_22 = "pkg";
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    /**
     * Settings activity started by explicit class name on levels below GINGERBREAD, which use no
     * public details action here.
     */
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String SCHEME = "package";
    /**
     * Class name of the activity that currently answers the home intent; null means it is unknown
     * or was cleared by onPause.
     */
    private String homeLauncherClass = null;
    /**
     * True until the first onPause, so the first onResume uses the extra as given instead of
     * querying the package manager.
     */
    private boolean isFirstTimeCall;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// rattleUtility is used by the button handlers and by enableLock to store the child lock setting.
		rattleUtility= RattleUtility.GetInstance();
		Bundle extras = getIntent().getExtras();
		// Without extras homeLauncherClass stays null, and the first onResume then runs no check
		// because isFirstTimeCall is still true.
		if(extras != null){
			homeLauncherClass = extras.getString("HomeLauncherClass");
		}
		else{
			homeLauncherClass = null;
		}
		isFirstTimeCall = true;
		setContentView(R.layout.enable_lock);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		String lockAtivityClassName = LockActivity.class.getName();
		
		/*If homeLauncherClass is not set and it is not first time call,
		 *onPause() must have cleared the homeLauncherClass variable.
		 *Let's set it now. If it is set, let's leave it alone.*/
	     if(homeLauncherClass == null && !isFirstTimeCall){
	    	// LockActivity is enabled before the query, so the resolved default reflects the state
	    	// with the lock component present.
	    	LockManager.enableLockActivity(this, getPackageManager());
	    	homeLauncherClass = LockManager.getHomeLauncherClassName(getApplicationContext());
		} 
	     // When the class is null or is LockActivity itself, onResume does nothing and the enable
	     // screen stays as it is.
	     if(homeLauncherClass != null && !homeLauncherClass.equals(lockAtivityClassName)){
		    // A class name containing ResolverActivity means no default is set and the system
		    // chooser answered, so the user is told to tick the default box and the home intent is
		    // sent again to bring the chooser back.
		    if(homeLauncherClass != null && homeLauncherClass.contains(LockManager.RESOLVER_ACTIVTY_NAME)){
		    	String msg = "Please make sure to check the default \"check box\" first at the bottom of the prompt," +
		    			" and then click on \"Bapy Rattle\" option.";
		    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		    	LockManager.simulateHomeButtonPress(getApplicationContext());
		    	return;
		    }
		    // The raw class name is the fallback label when the resolved entry has no loadable
		    // label.
		    String defaultLauncher = homeLauncherClass;
		    ResolveInfo resInfo = LockManager.getDefaultHomeResolveInfo(getApplicationContext());
		    if(resInfo != null){
				CharSequence appLbl = resInfo.loadLabel(getApplicationContext().getPackageManager());
				if(appLbl != null){
					defaultLauncher = appLbl.toString();
				}
	    	}
		 	else{
		 		defaultLauncher = "another app";
		 	}
		    String msg = "You have selected: \""+ defaultLauncher
	    			+"\" as a default application to handle home button for this app.";
			msg+= "Please clear that default settings first before enabling child lock.";
			
		    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		    // The label, for example "Launcher", is formatted into the clear-default message on
		    // the swapped-in layout.
		    displayClearDefaultScreenButton(defaultLauncher);
		  	return;
	    }
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Clearing here makes onResume query the default launcher again after the user returns
		// from the chooser or from Settings.
		homeLauncherClass = null;
		isFirstTimeCall = false;
	}
	
	private void displayClearDefaultScreenButton(String appLabel){
		try{
			setContentView(R.layout.enable_lock_clr_default);
			String text = getResources().getString(R.string.clrDefaultMessageParam);
			text = String.format(text, appLabel);
			TextView tv = (TextView)findViewById(R.id.textViewclrDefaultMessage);
			if(tv != null){
		    	// The formatted text is appended to whatever text the layout already put in the
		    	// view, not put in its place.
		    	tv.setText(tv.getText()+text);
			}					
		}
		catch(Exception ex){
			RattleUtility.logErrorMsg("displayClearDefaultScreenButton", TAG,ex);
		}
	}
	
	/**
	 * Shared by several buttons and dispatched on the view id; ids that match no branch are
	 * ignored.
	 */
	public void btnClickHandler(View view){
		Button b = (Button)view;
		if(b == null){
			return;
		}
		if(b.getId()== R.id.btnChildLockEnable){
			Toast.makeText(getApplicationContext(), R.string.lockEnableMsg, Toast.LENGTH_SHORT).show();
			// The task only waits 50 ms and then calls enableLock on the UI thread, so the toast
			// is shown before the home intent is sent.
			new StartLockingTask().execute(null, null, null);
		}
		else if(b.getId() == R.id.btnClearDefaults){
			// The lock setting is stored as 1 before the user leaves for the launcher's details
			// page to clear its default.
			rattleUtility.setChildLockSetting(getApplicationContext(), 1);
			displayClearDefaultScreen();
			// The enable layout comes back after Settings is launched, so returning shows the
			// enable button again.
			setContentView(R.layout.enable_lock);
		}
		else if(b.getId() == R.id.btnDisableLock){
			rattleUtility.setChildLockSetting(getApplicationContext(), 0);
			// The component is reset before BouncingBallActivity starts, so the home key no longer
			// leads to LockActivity.
			LockManager.disableLockActivity(getApplicationContext(), getPackageManager());
			Intent startHome = new Intent(getApplicationContext(), BouncingBallActivity.class);
			startActivity(startHome);
		}
	}
	
	private void enableLock(){
		try{
			LockManager.enableLockActivity(this, getPackageManager());
			rattleUtility.setChildLockSetting(getApplicationContext(), 1);
		}
		catch(Exception ex){
			RattleUtility.logErrorMsg("enableLock", TAG,ex);
		}
		// Runs even when enabling failed, so the system still resolves the home intent and may
		// show the chooser.
		LockManager.simulateHomeButtonPress(getApplicationContext());
	}
	
	private void displayClearDefaultScreen(){
		try{		
			ResolveInfo res = LockManager.getDefaultHomeResolveInfo(getApplicationContext());
			// Package of the current default home app, used to open its details page where the
			// user can clear defaults.
			String pkgName = res.activityInfo.packageName;
			showInstalledAppDetails(getApplicationContext(), pkgName);	
		}
		catch(Exception ex){
			RattleUtility.logErrorMsg("displayClearDefaultScreen", TAG,ex);
			Toast.makeText(getApplicationContext(), R.string.clrDefaultError, Toast.LENGTH_LONG).show();
		}
	}
    
    private static void showInstalledAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
        	intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        	// On API 9 and above, details are opened with a URI such as "package:com.example".
        	Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
        } else { // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
                    : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME,
                    APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        // NEW_TASK is needed because callers pass the application context, which is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * Defers enableLock by 50 ms off the UI thread; the returned value is not used.
     */
    private class StartLockingTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... ignore) {
        	RattleUtility.logMsg("doInBackground",TAG);
        	Long res = 1L;
        	try {
				Thread.sleep(50);
            } catch (InterruptedException e) {
                RattleUtility.logErrorMsg("StartLockingTask:doInBackground:", TAG, e);
            }
            return res;
        }
        
        @Override
        protected void onProgressUpdate(Integer... isProgress) {
        }
        
        @Override
        protected void onPostExecute(Long res) {
 			 RattleUtility.logMsg("onPostExecute",TAG);
 			 enableLock();
        }
    }
}

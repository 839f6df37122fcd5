/*
 * Performs process-wide setup before any screen runs: crash reporting, a handler for uncaught
 * exceptions on the main thread, the log folder, a license check, clearing the first-run flag, and
 * a cached analytics instance exposed through getFirebaseAnalytics.
 */
package com.welrator.rattle;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.acra.ACRA;

public class MyApplication extends MultiDexApplication {
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Application class.  Use this for doing any one-time initializations.
     */
    @Override
    public void onCreate() {
        ACRA.init(this);
        super.onCreate();

        // Covers only the thread running onCreate, which is the main thread.
        Thread
                .currentThread()
                .setUncaughtExceptionHandler(
                        new RattleUnCaughtExceptionHandler(
                                getApplicationContext()));
        RattleUtility.setLogFolder(getApplicationContext());

        RattleUtility.checkForLicense(getApplicationContext());
        // The install date is stored once, on the first start.
        if (RattleUtility.getFirstTimeSetting(getApplicationContext())) {
            RattleUtility.setFirstTimeSetting(getApplicationContext(), false);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so secondary dex files are available before
        // onCreate runs.
        MultiDex.install(this);
    }
    public static FirebaseAnalytics  getFirebaseAnalytics(){
        // Null until onCreate has run.
        return mFirebaseAnalytics;
    }


}

/*
 * Entry screen that shows the EULA, then either runs an exit (when started with the extra mode set
 * to EXIT) or, after a short background delay, acts on the stored child-lock setting. Each
 * onResume drives this choice: the exit path calls LockManager.exitApp, and the normal path runs
 * StratRattleActivityTask, whose completion calls init on the main thread. init shows the choice
 * buttons when no choice is stored, enables the lock when it is 1, and otherwise starts the next
 * screen. Button clicks store 0 as the setting first; then the user either enables the lock
 * through the package named by KIDSPLACE_PKG_NAME or starts the app directly.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LaunchActivity extends Activity {

    private static final String TAG = "LaunchActivity";
    /**
     * Defaults to LAUNCH; onCreate overwrites it from the mode extra, which gives null when extras
     * exist without that key.
     */
    private String mode = "LAUNCH";
    TextView tvPrivacyPolicy;
    private RattleUtility rattelUtility;
    private boolean isNewVersion = false;
    LinearLayout linearLayout;
    RelativeLayout relativeOR;
    TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Eula.show runs before super.onCreate, and any exception it throws is only logged, so the
        // launch carries on.
        try {
            Eula.show(this);
        } catch (Exception ex) {
            RattleUtility.logErrorMsg("onCreate::Eula:", TAG, ex);
        }

        RattleUtility.logMsg("onCreate", TAG);
        super.onCreate(savedInstanceState);
        rattelUtility = RattleUtility.GetInstance();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getString("mode");
        } else {
            mode = "LAUNCH";
        }
        setContentView(R.layout.launch);
        linearLayout= (LinearLayout) findViewById(R.id.kidsplace_1);
        relativeOR= (RelativeLayout) findViewById(R.id.relativeOR);
        textView= (TextView) findViewById(R.id.tvContent);
        tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        // The returned flag is kept for enableChildLock, which uses it to decide whether to pass
        // the old home launcher class on.
        isNewVersion = rattelUtility.setCurrentAppVersion(getApplicationContext());
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RattleUtility.showPrivacyPolicy(getApplicationContext());
            }
        });
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store link for the KIDSPLACE_PKG_NAME package, with the referrer query string
                // for kp_launcher_tab appended after an ampersand.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RattleUtility.getMarketURLFromPackage(RattleUtility.KIDSPLACE_PKG_NAME, true)+"&"+RattleUtility.getPlayStoreReferredQS("kp_launcher_tab")));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView loadingText = (TextView) findViewById(R.id.textViewLoading);
        loadingText.setVisibility(View.VISIBLE);
        // Exit path: mode is cleared first so the next onResume takes the normal path instead of
        // exiting again, and exitApp sits in finally so it runs even when a view lookup throws.
        if (mode != null && mode.equalsIgnoreCase("EXIT")) {
            try {
                LinearLayout childLockLayout = (LinearLayout) findViewById(R.id.childLockLayout);
                mode = null;
                TextView exitText = (TextView) findViewById(R.id.textViewExit);
                exitText.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.INVISIBLE);
                childLockLayout.setVisibility(View.INVISIBLE);
            } catch (Exception ex) {
                RattleUtility.logErrorMsg("onResume::Exit:", TAG, ex);
            } finally {
                LockManager.exitApp(this, getPackageManager());
            }
        } else {
            // Normal path: init is reached only after the task's background sleep, from
            // onPostExecute or onCancelled.
            new StratRattleActivityTask().execute(null, null, null);
        }
    }

    /**
     * Stores via setKPSBPasswordForSettingsLock whether the KIDSPLACE_PKG_NAME package is
     * installed; when it is not, a dialog offers the same store link as the download layout, and
     * cancel only dismisses it.
     */
    private void setLock(){
    if(RattleUtility.isKidsPlaceInstalled(this)){
        RattleUtility.setKPSBPasswordForSettingsLock(this,true);
        Button childLockBtn = (Button) findViewById(R.id.btnChildLock);
        childLockBtn.setVisibility(View.GONE);
    } else {
        RattleUtility.setKPSBPasswordForSettingsLock(this,false);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.download_kp));
        alertDialog.setMessage(getString(R.string.KVP_welcomeMsg));
        alertDialog.setPositiveButton(getString(R.string.common_google_play_services_install_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RattleUtility.getMarketURLFromPackage(RattleUtility.KIDSPLACE_PKG_NAME, true)+"&"+RattleUtility.getPlayStoreReferredQS("kp_launcher_tab")));
                startActivity(browserIntent);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();


    }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the exit message so it is not still showing when the screen comes back.
        TextView exitText = (TextView) findViewById(R.id.textViewExit);
        exitText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        if (this.isFinishing()) {
            RattleUtility.logMsg("onDestory:Finishing", TAG);

        } else {
            RattleUtility.logMsg("onDestory", TAG);

        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Both buttons first store 0 as the child-lock setting, so init skips the choice screen later
     * while it stays 0.
     */
    public void btnClickHandler(View view) {

        Button clickBtn = (Button) view;
        if (clickBtn != null) {
            rattelUtility.setChildLockSetting(getApplicationContext(), 0);
            if (clickBtn.getId() == R.id.btnChildLock) {
                setEnable();
            } else if (clickBtn.getId() == R.id.btnStartRattle) {
                Toast.makeText(getApplicationContext(), R.string.loading_rattle,
                        Toast.LENGTH_LONG).show();
                startRattle();
            }
        }
    }

    /**
     * When the package is installed, setChildLockEnabled is called and the app starts; otherwise
     * the download layout, OR separator and text are shown. Both branches hide the child-lock
     * button, which onBackPressed reads as the sign that those views are up.
     */
    private void setEnable(){
        if(RattleUtility.isKidsPlaceInstalled(this)){
            RattleUtility.setChildLockEnabled(this,true);
            Button childLockBtn = (Button) findViewById(R.id.btnChildLock);
            childLockBtn.setVisibility(View.GONE);
            startRattle();
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            relativeOR.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            Button childLockBtn = (Button) findViewById(R.id.btnChildLock);
            childLockBtn.setVisibility(View.GONE);

        }



    }

    @Override
    public void onBackPressed() {
        // A hidden child-lock button means setEnable or setLock has run, so back first restores
        // the choice screen; with the button visible, finishAffinity closes this activity and
        // those below it in its task.
        Button childLockBtn = (Button) findViewById(R.id.btnChildLock);
        if (childLockBtn.getVisibility() == View.GONE) {
            linearLayout.setVisibility(View.GONE);
            relativeOR.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            childLockBtn.setVisibility(View.VISIBLE);
        } else {
            finishAffinity();
        }
    }

    private void init() {
        TextView loadingText = (TextView) findViewById(R.id.textViewLoading);
        LinearLayout childLockLayout = (LinearLayout) findViewById(R.id.childLockLayout);

        int childLockValue = RattleUtility.getChildLockSetting(getApplicationContext());

        // -1: no choice made yet, 1: child lock enabled
        if (childLockValue == -1) {
            RattleUtility.logMsg("childLockValueif", TAG);
            childLockLayout.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.INVISIBLE);
        } else {
            RattleUtility.logMsg("childLockValueElse", TAG);
            loadingText.setVisibility(View.VISIBLE);
            childLockLayout.setVisibility(View.INVISIBLE);

            // Any value other than -1 and 1, for example the 0 stored by btnClickHandler, takes
            // the else branch and starts the app without the lock.
            if (childLockValue == 1) {
                enableChildLock();
                // Called right after enableChildLock returns, whichever activity that method
                // started.
                LockManager.flushRecentActivity(this, getPackageManager(), 1);
            } else {
                Toast.makeText(getApplicationContext(), R.string.starting_rattle,
                        Toast.LENGTH_SHORT).show();
                startRattle();
            }
        }

    }

    /**
     * Re-reads the setting and does nothing unless it is 1. After enableLockActivity, a known home
     * launcher other than LockActivity leads to LockEnableActivity; a null launcher, or
     * LockActivity itself, leads to startRattle.
     */
    private void enableChildLock() {

        String lockActivity = LockActivity.class.getName();
        int childLockValue = RattleUtility.getChildLockSetting(getApplicationContext());
        if (childLockValue == 1) {
            try {

                LockManager.enableLockActivity(this, getPackageManager());
                try {
                    String currentHomeActivity = LockManager.getHomeLauncherClassName(getApplicationContext());
                    if (currentHomeActivity != null && !currentHomeActivity.equals(lockActivity)) {
                        Intent setHomeIntent = new Intent(
                                getApplicationContext(),
                                LockEnableActivity.class);
                        // The previous launcher class goes into the extras only when
                        // setCurrentAppVersion did not report a new version.
                        if (!isNewVersion) {
                            Bundle bundle = new Bundle();
                            bundle.putString("HomeLauncherClass", currentHomeActivity);
                            setHomeIntent.putExtras(bundle);
                        }
                        startActivity(setHomeIntent);

                    }else {
                        startRattle();
                    }

                }catch(Exception ex){
                    // A failure while reading the launcher or starting LockEnableActivity exits
                    // the app, whereas a failure in enableLockActivity is only logged by the outer
                    // catch.
                    RattleUtility.logErrorMsg("onResume", TAG, ex);
                    LockManager.exitApp(getApplicationContext(), getPackageManager());
                }

            } catch (Exception ex) {
                RattleUtility.logErrorMsg("enableChildLock", TAG, ex);
            }
        }

    }

    /**
     * Defaults to SplashActivity and switches to MainActivity when the setting is not 1; if
     * reading the setting throws, SplashActivity is kept. Example: a setting of -1 or 0 opens
     * MainActivity, and 1 opens SplashActivity.
     */
    private void startRattle() {
        Intent startIntent = new Intent(getApplicationContext(), SplashActivity.class);
        try {
            int childLockValue = RattleUtility.getChildLockSetting(getApplicationContext());
            if (childLockValue != 1) {
                startIntent = new Intent(getApplicationContext(), MainActivity.class);
            }
        } catch (Exception ex) {
            RattleUtility.logErrorMsg("startRattle", TAG, ex);
        }
        startActivity(startIntent);
    }

    /**
     * Sleeps 50 ms off the main thread and returns 1, which is ignored. onPostExecute and
     * onCancelled both call init, so either ending moves the screen on.
     */
    private class StratRattleActivityTask extends AsyncTask<Void, Integer, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            RattleUtility.logMsg("doInBackground", TAG);
            try {
                // An interrupt is logged and the task still returns 1, so init runs.
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                RattleUtility.logErrorMsg("StratRattleActivityTask:doInBackground:", TAG, ex);

            }

            return 1L;
        }

        @Override
        protected void onPostExecute(Long result) {
            RattleUtility.logMsg("onPostExecute", TAG);
            init();
        }

        @Override
        protected void onCancelled() {
            init();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }
}

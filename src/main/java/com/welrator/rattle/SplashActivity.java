/*
 * Shows a full-screen portrait splash screen and then opens BouncingBallActivity when the
 * child-lock setting is 1, otherwise MainActivity. The delayed runnable is posted in onResume and
 * removed in onPause, so each return to the screen starts a new full delay.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    Runnable runnable;
    Activity activity;
    private Handler timeoutHandler = new Handler();
    private RattleUtility rattelUtility;
    private boolean is_pause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this happens ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activity=this;
        rattelUtility = RattleUtility.GetInstance();
        runnable = new Runnable() {
            @Override
            public void run() {
                startRattle();
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending launch so the next screen does not open while the splash is in the
        // background.
        timeoutHandler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the next screen after 2000 ms shown; leaving the splash early holds it until it is
        // back.
        timeoutHandler.postDelayed(runnable,2000);
    }

    /**
     * Falls back to BouncingBallActivity if reading the child-lock setting throws, because the
     * intent built first is kept.
     */
    private void startRattle() {
        Intent intent = new Intent(getApplicationContext(), BouncingBallActivity.class);
        try {
            intent = (RattleUtility.getChildLockSetting(getApplicationContext()) == 1) ? new Intent(getApplicationContext(), BouncingBallActivity.class) : new Intent(getApplicationContext(), MainActivity.class);
        } catch (Exception e) {
            RattleUtility.logErrorMsg("startRattle", "TAG", e);
        }
        startActivity(intent);
    }

}

package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home menu's entries, and the change log shown once per version. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Clicks an entry that must open a VIEW intent, and returns that intent's URI.
     */
    private static String viewed(MainActivity main, int entry) {
        main.findViewById(entry).performClick();
        Intent intent = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void entriesOpenTheirScreensAndPages() {
        MainActivity main = Phone.menu();
        main.findViewById(R.id.ivStart).performClick();
        assertEquals(BouncingBallActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());

        main.findViewById(R.id.ivHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(main.getString(R.string.help_title), ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
        help.findViewById(R.id.btnOk).performClick();
        assertFalse(help.isShowing());

        main.findViewById(R.id.ivSocialShare).performClick();
        Intent chooser = Phone.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.app_share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Store entries use the market scheme and carry the package id.
        assertTrue(viewed(main, R.id.btnKP).startsWith("market://details?id=com.kiddoware.kidsplace&referrer="));
        assertEquals("https://m.facebook.com/samplemaker", viewed(main, R.id.btnFacebook));
        assertTrue(viewed(main, R.id.btnTwitter).startsWith("https://twitter.com/"));
        assertEquals("market://details?id=com.welrator.rattle.donate1", viewed(main, R.id.btnUpgrade));

        main.findViewById(R.id.tvPrivacyPolicy).performClick();
        assertEquals("http://vendor.example/privacy-policy/", Phone.nextStarted().getDataString());
    }

    @Test
    public void exitLeavesThroughTheLaunchScreenInExitMode() {
        MainActivity main = Phone.menu();
        // Enabled so the test can see that the exit undoes it.
        LockManager.enableLockActivity(main, main.getPackageManager());
        main.findViewById(R.id.ivExit).performClick();
        assertTrue(main.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, main.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(main, LockActivity.class)));
        LaunchActivity launch = Phone.followNext(LaunchActivity.class);
        // Exit goes through the launch screen in EXIT mode. That screen shows the exit text, hides
        // the lock choice and presses Home.
        assertEquals("EXIT", launch.getIntent().getStringExtra("mode"));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.textViewExit).getVisibility());
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.childLockLayout).getVisibility());
        assertTrue(Phone.nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void changeLogShowsOncePerVersion() {
        // The licence is accepted first so that the only dialog shown is the change log.
        Phone.runTasksInline();
        Phone.acceptEula();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.changelog_title), Phone.shadow(log).getTitle().toString());
        assertTrue(Phone.shadow(log).getMessage().toString().contains("Version 1.0"));
        // OK stores the version, so the screens built after this must not show the log again.
        log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();

        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(BouncingBallActivity.class).setup();
        Phone.idle();
        // The same dialog is still the latest one, so neither the second menu nor the rattle
        // screen built another.
        assertSame(log, ShadowAlertDialog.getLatestAlertDialog());
    }
}

package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start without lock, and the child lock through Kids Place from the launch screen and the menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Installed or missing per test. Its presence decides whether the lock buttons store the
     * setting or offer the store.
     */
    private static final String KIDS_PLACE = "com.kiddoware.kidsplace";

    @Before
    public void setUp() {
        Phone.runTasksInline();
        Phone.acceptEula();
    }

    private LaunchActivity launch() {
        return Phone.start(LaunchActivity.class, Phone.launcherIntent()).get();
    }

    @Test
    public void startButtonLeadsToTheMenu() {
        MainActivity main = Phone.menu();
        assertEquals(0, RattleUtility.getChildLockSetting(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnEnable).getVisibility());
    }

    @Test
    public void lockButtonWithKidsPlaceStoresTheSettingAndStarts() {
        // With the package installed, the lock button stores the setting without any store offer.
        Phone.install(KIDS_PLACE);
        LaunchActivity launch = launch();
        launch.findViewById(R.id.btnChildLock).performClick();
        assertTrue(RattleUtility.isChildLockEnabled(launch));
        // Once the setting is stored, the button hides itself.
        assertEquals(View.GONE, launch.findViewById(R.id.btnChildLock).getVisibility());
        MainActivity main = Phone.followNext(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.btnEnable).getVisibility());
    }

    @Test
    public void lockButtonWithoutKidsPlaceOffersItAndBackRestoresTheChoice() {
        LaunchActivity launch = launch();
        launch.findViewById(R.id.btnChildLock).performClick();
        // Without the package the setting stays off, and the offer views appear instead.
        assertFalse(RattleUtility.isChildLockEnabled(launch));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.kidsplace_1).getVisibility());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.relativeOR).getVisibility());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.tvContent).getVisibility());

        launch.findViewById(R.id.kidsplace_1).performClick();
        Intent store = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the package id followed by tracking parameters.
        assertTrue(store.getDataString().contains("id=" + KIDS_PLACE + "&utm_source"));

        // The first Back only closes the offer and brings the lock button back. The second Back
        // finishes the screen.
        launch.onBackPressed();
        assertEquals(View.GONE, launch.findViewById(R.id.kidsplace_1).getVisibility());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.btnChildLock).getVisibility());
        assertFalse(launch.isFinishing());
        launch.onBackPressed();
        assertTrue(launch.isFinishing());
    }

    @Test
    public void menuEnableButtonWithKidsPlaceStoresTheSettingAndHidesItself() {
        Phone.install(KIDS_PLACE);
        MainActivity main = Phone.menu();
        main.findViewById(R.id.btnEnable).performClick();
        assertTrue(RattleUtility.isChildLockEnabled(main));
        assertEquals(View.GONE, main.findViewById(R.id.btnEnable).getVisibility());
        // The toast text is compared literally, so changing the string resource breaks this test.
        assertEquals("Child Lock Enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuEnableButtonWithoutKidsPlaceOffersTheStore() {
        MainActivity main = Phone.menu();
        main.findViewById(R.id.btnEnable).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.download_kp), Phone.shadow(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click run before the started intent is read.
        Phone.idle();
        assertTrue(Phone.nextStarted().getDataString().contains("id=" + KIDS_PLACE));
        // Opening the store does not turn the lock on.
        assertFalse(RattleUtility.isChildLockEnabled(main));
    }
}

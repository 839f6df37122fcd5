package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Intent launcher;

    @Before
    public void setUp() {
        Phone.runTasksInline();
        // Both tests start LaunchActivity with the package's own launch intent, as the home screen
        // would.
        launcher = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
    }

    @Test
    public void firstStartShowsAgreementOverTheChoices() {
        // The app under test must be MyApplication, with its analytics object already made before
        // any activity starts.
        assertTrue(Phone.app() instanceof MyApplication);
        assertNotNull(MyApplication.getFirebaseAnalytics());
        LaunchActivity launch = Phone.start(LaunchActivity.class, launcher).get();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.childLockLayout).getVisibility());
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.textViewLoading).getVisibility());

        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertFalse(eula.isShowing());

        // A second start after accepting must not build a new dialog, so the latest dialog is
        // still the one already accepted.
        Phone.start(LaunchActivity.class, launcher);
        assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingTheAgreementFinishesTheLaunchScreen() {
        ActivityController<LaunchActivity> launch = Phone.start(LaunchActivity.class, launcher);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        // Refusing only has to begin finishing the activity; the test does not wait for it to be
        // destroyed.
        assertTrue(launch.get().isFinishing());
    }
}

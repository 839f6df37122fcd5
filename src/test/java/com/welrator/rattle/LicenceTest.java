package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The licence check that decides how the exit code leaves the rattle screen, and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void withADonatePackageTheExitCodeLeavesThroughTheLockManager() {
        // No licence package is installed at first.
        assertFalse(RattleUtility.checkForLicense(Phone.app()));
        // Installed before the rattle screen starts, so the screen sees the licence.
        Phone.install("com.welrator.rattle.donate2");
        BouncingBallActivity rattle = Phone.rattle();
        assertTrue(RattleUtility.isLicencedVersion());
        // Enabled first so the test can see that the exit undoes it.
        LockManager.enableLockActivity(rattle, rattle.getPackageManager());

        rattle.findViewById(R.id.iv_exit).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.ed_password)).setText("753");
        code.findViewById(R.id.btnOk).performClick();
        assertTrue(rattle.isFinishing());
        Intent home = Phone.nextStarted();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, rattle.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(rattle, LockActivity.class)));
    }

    @Test
    public void errorsAreWrittenToTheCrashLogAndReadBack() {
        // Logs go to the app's files directory.
        assertEquals(Phone.app().getFilesDir().getAbsolutePath(), RattleUtility.LOG_FILE_FOLDER);
        RattleUtility.logErrorMsg("saveDrawing", "LicenceTest", new IllegalStateException("disk full"));
        String log = RattleUtility.getErrorText(RattleUtility.LOG_FILE_FOLDER);
        assertTrue(log.contains("saveDrawing"));
        // The entry holds the caller's label, the exception message after a fixed prefix, and an
        // end marker.
        assertTrue(log.contains("Exception Message:disk full"));
        assertTrue(log.contains("*******END OF ERROR****"));
    }
}

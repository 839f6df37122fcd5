package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the entry at the given position of the settings list. */
    private static void tap(RattleSettings settings, int position) {
        // No view is passed; the position also serves as the item id.
        settings.getListView().performItemClick(null, position, position);
        Phone.idle();
    }

    @Test
    public void eachEntryChangesWhatTheRattleScreenDoes() {
        // Installed first, so its lock entry can be turned on and the rattle screen reports that
        // it is not running.
        Phone.install("com.kiddoware.kidsplace");
        MainActivity main = Phone.menu();
        main.findViewById(R.id.ivSettings).performClick();
        RattleSettings settings = Phone.followNext(RattleSettings.class);
        // Each of the first five entries is tapped once, turning vibration, background sound and
        // keep-screen-on off and both locks on.
        for (int entry = 0; entry < 5; entry++) {
            tap(settings, entry);
        }
        RattleUtility utility = RattleUtility.GetInstance();
        assertFalse(utility.getVibratorSetting(settings));
        assertFalse(utility.isBgSoundEnabled(settings));
        assertFalse(RattleUtility.getKeepScreenOnSetting(settings));
        assertTrue(RattleUtility.isChildLockEnabled(settings));
        assertTrue(RattleUtility.useKPSBPasswordForSettingsLock(settings));
        // Entry 5 does not toggle anything; it opens LockEnableActivity.
        tap(settings, 5);
        assertEquals(LockEnableActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());

        main.findViewById(R.id.ivStart).performClick();
        BouncingBallActivity rattle = Phone.followNext(BouncingBallActivity.class);
        assertFalse(Phone.sounds().wasResourcePlayed(R.raw.rattle3));
        assertEquals(0, rattle.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(ShadowToast.showedToast(rattle.getString(R.string.KPNotRunningMsg)));

        List<BouncingBallModel> models = ReflectionHelpers.getField(rattle, "models");
        BouncingBallModel model = models.get(0);
        model.setSize(400, 400);
        // Placed against the right edge at 400 - r; two physics steps keep it there without
        // vibrating, since vibration is off.
        model.moveBall(400 - model.getBallRadius(), 100);
        model.updatePhysics();
        model.updatePhysics();
        assertEquals(400 - model.getBallRadius(), model.ballPixelX, 0.001f);
        assertFalse(shadowOf((Vibrator) rattle.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        rattle.findViewById(R.id.iv_settings).performClick();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(pin.findViewById(R.id.pin));
        pin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Back on: the screen keeps itself on again.
        tap(settings, 2);
        // The flag is set again on resume.
        rattle.onPause();
        rattle.onResume();
        assertTrue((rattle.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}

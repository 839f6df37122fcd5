package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rattle screen: skins, game loop, touch, fling and Back, tilt and shake, exit code and menu. */
@RunWith(RobolectricTestRunner.class)
public class RattleScreenTest {
    private SensorManager sensors;
    private BouncingBallActivity rattle;

    @Before
    public void setUp() {
        sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        // Added before the screen is built, so its lookup of the default accelerometer finds one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        rattle = Phone.rattle();
    }

    private List<BouncingBallModel> models() {
        // Copied under the activity's lock that guards the list; the copy is a snapshot, but the
        // models in it are the live objects.
        synchronized (rattle.MODELS_LOCK) {
            return new ArrayList<BouncingBallModel>(ReflectionHelpers.<List<BouncingBallModel>>getField(rattle, "models"));
        }
    }

    private String skin() {
        return ReflectionHelpers.getField(rattle, "selectedSkinId");
    }

    private void touch(int action, long downTime, long eventTime, float x, float y) {
        // What no view of the window consumes reaches the activity.
        rattle.onTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
    }

    /**
     * Down and up 50 ms apart at one point, then the main looper runs.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 0, 0, x, y);
        touch(MotionEvent.ACTION_UP, 0, 50, x, y);
        Phone.idle();
    }

    /**
     * Four events along y = 100 within 30 ms: from 50 to 300 it passes 133.3 and 216.7, about 8.3
     * px per ms.
     */
    private void fling(float fromX, float toX) {
        touch(MotionEvent.ACTION_DOWN, 1000, 1000, fromX, 100);
        touch(MotionEvent.ACTION_MOVE, 1000, 1010, (2 * fromX + toX) / 3, 100);
        touch(MotionEvent.ACTION_MOVE, 1000, 1020, (fromX + 2 * toX) / 3, 100);
        touch(MotionEvent.ACTION_UP, 1000, 1030, toX, 100);
        Phone.idle();
    }

    private void key(int keyCode) {
        // Both down and up are sent, as a key press produces them.
        rattle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        rattle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private int hint() {
        return rattle.findViewById(R.id.textViewRestartRattle).getVisibility();
    }

    /** As if the 20 s drift of each object had run out. */
    private static void endDrift(BouncingBallModel model) {
        // 21,000 ms back puts the start just past the 20 s drift.
        ReflectionHelpers.setField(model, "cycleStartMS", System.currentTimeMillis() - 21000);
    }

    private void await(int hintVisibility) throws InterruptedException {
        // Up to 100 polls of 20 ms, about 2 s, idling each time so posted view changes apply.
        for (int i = 0; i < 100 && hint() != hintVisibility; i++) {
            Thread.sleep(20);
            Phone.idle();
        }
        assertEquals(hintVisibility, hint());
    }

    /** Opens the bottom menu's entry and answers the 753 dialog with the given code. */
    private void menuWithCode(int entry, String code) {
        // Opens the bottom menu first; its entries answer only while it shows.
        rattle.overflowBtnTapped(null);
        assertEquals(View.VISIBLE, rattle.findViewById(R.id.ll_bottom_menu).getVisibility());
        rattle.findViewById(entry).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_password)).setText(code);
        dialog.findViewById(R.id.btnOk).performClick();
        Phone.idle();
        // The dialog closes whether the code was right or wrong.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSelectedSkinsObjectsAreMadeAndItsRattleSounds() {
        SkinInfo farm = RattleSkin.Skins.get("1");
        // Skin "1" is selected on start, with its objects made and its rattle sound played.
        assertEquals("1", skin());
        assertEquals(farm.rattleObject.size(), models().size());
        assertTrue(Phone.sounds().wasResourcePlayed(R.raw.rattle3));
        assertEquals(View.INVISIBLE, hint());
    }

    @Test
    public void gameLoopMovesTheObjectsInsideTheSurfaceAndTheHintFollowsThem() throws Exception {
        SurfaceView surface = (SurfaceView) rattle.findViewById(R.id.bouncing_ball_surface);
        SurfaceHolder holder = surface.getHolder();
        // A 200 by 300 px surface: each object must stay within x 0..200 - r and y 0..300 - r.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 200, 300);
        List<float[]> start = new ArrayList<float[]>();
        for (BouncingBallModel model : models()) {
            start.add(new float[]{model.ballPixelX, model.ballPixelY});
        }
        // Paired with surfaceDestroyed in finally, so the loop ends with the test even when an
        // assertion fails.
        rattle.surfaceCreated(holder);
        try {
            // 400 ms of real time for the loop thread to move the objects.
            Thread.sleep(400);
            List<BouncingBallModel> moved = models();
            for (int i = 0; i < moved.size(); i++) {
                BouncingBallModel model = moved.get(i);
                assertTrue(start.get(i)[0] != model.ballPixelX || start.get(i)[1] != model.ballPixelY);
                assertTrue(model.ballPixelX >= 0 && model.ballPixelX + model.getBallRadius() <= 200);
                assertTrue(model.ballPixelY >= 0 && model.ballPixelY + model.getBallRadius() <= 300);
            }
            await(View.INVISIBLE);

            // Past the 20 s drift nothing tilts the phone, so the objects stop.
            for (BouncingBallModel model : models()) {
                endDrift(model);
            }
            await(View.VISIBLE);
            // A tap at the far corner, still inside the surface, sets the objects going and hides
            // the hint again.
            tap(199, 299);
            await(View.INVISIBLE);
        } finally {
            rattle.surfaceDestroyed(holder);
        }
    }

    @Test
    public void aTapOnAnObjectAnimatesItWithItsSoundElsewhereThePing() {
        List<BouncingBallModel> models = models();
        for (int i = 0; i < models.size(); i++) {
            // The first object goes to the origin and the rest to 1000, 1000, so a tap at 10, 10
            // hits only the first.
            models.get(i).moveBall(i == 0 ? 0 : 1000, i == 0 ? 0 : 1000);
        }
        tap(10, 10);
        assertTrue(models.get(0).isAnimating);
        assertFalse(models.get(1).isAnimating);
        String dogSound = RattleSkin.Skins.get("1").rattleObject.get(0).objectSound;
        assertTrue(Phone.sounds().wasResourcePlayed(RattleSkin.ResourceMap.get(dogSound)));
        assertFalse(Phone.sounds().wasResourcePlayed(R.raw.ping));

        // A touch away from every object plays the ping and places the touch animation with left
        // padding equal to x.
        touch(MotionEvent.ACTION_DOWN, 0, 0, 400, 400);
        assertTrue(Phone.sounds().wasResourcePlayed(R.raw.ping));
        View touchAnimation = rattle.findViewById(R.id.imageView1);
        assertEquals(View.VISIBLE, touchAnimation.getVisibility());
        assertEquals(400, touchAnimation.getPaddingLeft());
        assertNotNull(touchAnimation.getAnimation());
    }

    @Test
    public void flingAndBackChangeTheSkinWrappingBothWays() {
        // Back from skin 1 wraps to 7 with a toast, and loads skin 7's objects and rattle sound.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("7", skin());
        assertEquals(rattle.getString(R.string.back_button), ShadowToast.getTextOfLatestToast());
        assertEquals(RattleSkin.Skins.get("7").rattleObject.size(), models().size());
        assertTrue(Phone.sounds().wasResourcePlayed(R.raw.rattle4));
        // A left-to-right fling goes forward, wrapping 7 to 1; right-to-left goes back.
        fling(50, 300);
        assertEquals("1", skin());
        fling(50, 300);
        assertEquals("2", skin());
        fling(300, 50);
        assertEquals("1", skin());
    }

    @Test
    public void tiltMovesTheObjectsAndShakeRattles() throws InterruptedException {
        BouncingBallModel model = models().get(0);
        // A 400 by 400 area with the object in the middle, so it can move either way.
        model.setSize(400, 400);
        model.moveBall(200, 200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{5f, 0f, SensorManager.GRAVITY_EARTH}).build());
        model.updatePhysics();
        Thread.sleep(100);
        model.updatePhysics();
        // During the drift the tilt builds up no speed for later.
        assertEquals(0f, ReflectionHelpers.<Float>getField(model, "velocityX"), 0f);
        endDrift(model);
        float driftX = model.ballPixelX;
        float driftY = model.ballPixelY;
        Thread.sleep(100);
        model.updatePhysics();
        // After the drift, x = 5 moves the object toward smaller x.
        assertTrue(model.ballPixelX < driftX);
        assertEquals(driftY, model.ballPixelY, 0.001f);

        int rattles = Phone.sounds().getResourcePlaybacks(R.raw.rattle3).size();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{25f, 0f, SensorManager.GRAVITY_EARTH}).build());
        assertEquals(rattles + 1, Phone.sounds().getResourcePlaybacks(R.raw.rattle3).size());
    }

    @Test
    public void keys753ExitAndAWrongSequenceStartsOver() {
        // A wrong third key resets the sequence; the full 7, 5, 3 afterwards still finishes the
        // activity.
        key(KeyEvent.KEYCODE_7);
        key(KeyEvent.KEYCODE_5);
        key(KeyEvent.KEYCODE_4);
        assertFalse(rattle.isFinishing());
        key(KeyEvent.KEYCODE_7);
        key(KeyEvent.KEYCODE_5);
        key(KeyEvent.KEYCODE_3);
        assertTrue(rattle.isFinishing());
    }

    @Test
    public void menuEntriesOpenBehindTheCode753() {
        // A wrong code shows a toast and starts nothing.
        menuWithCode(R.id.iv_exit, "357");
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.nextStarted());
        menuWithCode(R.id.iv_settings, "753");
        assertEquals(RattleSettings.class.getName(), Phone.nextStarted().getComponent().getClassName());
        menuWithCode(R.id.iv_donate, "753");
        assertEquals("market://details?id=com.welrator.rattle.donate1", Phone.nextStarted().getDataString());
        // The right code on Exit sets allowExit and returns to MainActivity.
        menuWithCode(R.id.iv_exit, "753");
        assertTrue(BouncingBallActivity.allowExit);
        assertEquals(MainActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());

        rattle.findViewById(R.id.iv_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(rattle.getString(R.string.help_title), ((TextView) help.findViewById(R.id.tv_title)).getText().toString());
        // Closed here: its 10 s timer would otherwise dismiss it from a later test's looper.
        help.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void theOpenMenuShowsAWordBesideEachControl() {
        rattle.overflowBtnTapped(null);
        // Each word must appear exactly once and be visible; its parent must hold a clickable
        // ImageView with the same content description.
        for (String word : new String[]{"Menu", "Donate", "Help", "Settings", "Camera", "Exit"}) {
            ArrayList<View> found = new ArrayList<View>();
            rattle.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(word, 1, found.size());
            assertTrue(word, found.get(0).isShown());
            ArrayList<View> control = new ArrayList<View>();
            ((View) found.get(0).getParent()).findViewsWithText(control, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertTrue(word, control.get(0) instanceof ImageView && control.get(0).isClickable());
        }
    }

    @Test
    public void withTheKidsPlacePinTheSettingsOpenBehindThePin() {
        // With this setting on, the settings lock asks for the pin and hint stored in the named
        // preferences file.
        PreferenceManager.getDefaultSharedPreferences(rattle).edit().putBoolean(RattleUtility.KEY_USE_KPSB_PASSWORD, true).commit();
        Phone.app().getSharedPreferences("kidsplace_sdk_standin", Context.MODE_PRIVATE).edit()
                .putString("pin", "2468").putString("pinHint", "even digits").commit();
        // A wrong pin, then the right one: one toast and exactly one start of the settings.
        for (String pin : new String[]{"1357", "2468"}) {
            rattle.findViewById(R.id.iv_settings).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("even digits", ((TextView) dialog.findViewById(R.id.pin_hintTextView)).getText().toString());
            ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Phone.idle();
        }
        assertTrue(ShadowToast.showedToast(rattle.getString(R.string.incorrect_pin)));
        Intent settings = Phone.nextStarted();
        assertEquals(RattleSettings.class.getName(), settings.getComponent().getClassName());
        assertNull(Phone.nextStarted());
    }
}

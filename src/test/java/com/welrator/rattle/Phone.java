package com.welrator.rattle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part in the tests: installing other apps, starting the activity that an intent
 * names as Android would, and reading what the sound pool played.
 */
final class Phone {
    /**
     * Not instantiated; every member is static.
     */
    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs AsyncTasks in the caller so that their results land on the next looper pass. */
    static void runTasksInline() {
        // Applies to every AsyncTask started afterwards, including those the activities start
        // during setup().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void acceptEula() {
        // commit() writes before returning, so the activity started next already reads the
        // accepted flag.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("eulaAccepted", true).commit();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Makes this name known to the shadow package manager, so later lookups of the package
        // find it.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity that the next started intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T followNext(Class<T> expected) {
        Intent intent = nextStarted();
        // Null means nothing was started; it fails with the expected class in the message.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but was " + intent);
        }
        return start(expected, intent).get();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible; idle() then runs
        // what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** The home menu as a parent reaches it: launcher, agreement accepted, "start rattle". */
    static MainActivity menu() {
        // Both are set before LaunchActivity is built, so its setup already sees them.
        runTasksInline();
        acceptEula();
        LaunchActivity launch = start(LaunchActivity.class, launcherIntent()).get();
        launch.findViewById(R.id.btnStartRattle).performClick();
        return followNext(MainActivity.class);
    }

    /** The rattle screen as the menu's start entry opens it. */
    static BouncingBallActivity rattle() {
        menu().findViewById(R.id.ivStart).performClick();
        return followNext(BouncingBallActivity.class);
    }

    static ShadowAlertDialog shadow(AlertDialog dialog) {
        return shadowOf(dialog);
    }

    static ShadowSoundPool sounds() {
        // Read by field name from the singleton, so renaming mSoundPool fails only when a test
        // runs.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.GetInstance(), "mSoundPool");
        return shadowOf(pool);
    }
}

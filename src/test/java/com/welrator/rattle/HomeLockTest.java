package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home-button child lock: its way in, Home while locked, and the paths that release it. */
@RunWith(RobolectricTestRunner.class)
public class HomeLockTest {
    private PackageManager packageManager;

    @Before
    public void setUp() {
        Phone.runTasksInline();
        Phone.acceptEula();
        packageManager = Phone.app().getPackageManager();
    }

    /**
     * One of the COMPONENT_ENABLED_STATE_* values. DEFAULT means the lock was never set or has
     * been undone.
     */
    private int state(Class<?> component) {
        return packageManager.getComponentEnabledSetting(new ComponentName(Phone.app(), component));
    }

    /**
     * Puts the lock on directly, without the screens that normally lead there.
     */
    private void lockOn() {
        RattleUtility.GetInstance().setChildLockSetting(Phone.app(), 1);
        LockManager.enableLockActivity(Phone.app(), packageManager);
    }

    private static boolean isHome(Intent intent) {
        return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME);
    }

    private static void waitForSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void withAnotherDefaultHomeTheLockAsksToClearItThenEnablesAndPressesHome() {
        // The other launcher answers the same intent a Home press resolves, so the lock finds
        // another home app.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.other.launcher";
        other.activityInfo.name = "com.other.launcher.Home";
        other.nonLocalizedLabel = "Other Home";
        shadowOf(packageManager).addResolveInfoForIntent(home, other);
        RattleUtility.GetInstance().setChildLockSetting(Phone.app(), 1);
        Phone.start(LaunchActivity.class, Phone.launcherIntent());

        // The most recent start comes first: the flusher chain, then LockEnableActivity before it.
        assertEquals(RecentActivityFlusher1.class.getName(), Phone.nextStarted().getComponent().getClassName());
        LockEnableActivity enable = Phone.followNext(LockEnableActivity.class);
        // A pause and resume cycle, as after coming back from settings, before the message is
        // read.
        enable.onPause();
        enable.onResume();
        TextView message = (TextView) enable.findViewById(R.id.textViewclrDefaultMessage);
        // The message quotes the other launcher's label.
        assertTrue(message.getText().toString().contains("\"Other Home\""));
        enable.findViewById(R.id.btnClearDefaults).performClick();
        Intent details = Phone.nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        // Clearing defaults opens the app-details settings for the other launcher's package.
        assertEquals("package:com.other.launcher", details.getDataString());

        enable.findViewById(R.id.btnChildLockEnable).performClick();
        // Lets posted work finish before the setting and component state are read.
        Phone.idle();
        assertEquals(1, RattleUtility.getChildLockSetting(enable));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LockActivity.class));
        assertTrue(isHome(Phone.nextStarted()));
    }

    @Test
    public void lockedStartRunsTheFlusherChainAndHomeBringsTheRattleBack() {
        RattleUtility.GetInstance().setChildLockSetting(Phone.app(), 1);
        Phone.start(LaunchActivity.class, Phone.launcherIntent());
        // A locked start enables the lock's home screen and the last flusher before any of the
        // chain runs.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LockActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(RecentActivityFlusher8.class));
        // Followed in order from 1 to 8. Only the last one finishes, and the chain ends at the
        // splash screen with nothing started after it.
        Phone.followNext(RecentActivityFlusher1.class);
        Phone.followNext(RecentActivityFlusher2.class);
        Phone.followNext(RecentActivityFlusher3.class);
        Phone.followNext(RecentActivityFlusher4.class);
        Phone.followNext(RecentActivityFlusher5.class);
        Phone.followNext(RecentActivityFlusher6.class);
        Phone.followNext(RecentActivityFlusher7.class);
        assertTrue(Phone.followNext(RecentActivityFlusher8.class).isFinishing());
        Phone.followNext(SplashActivity.class);
        assertNull(Phone.nextStarted());

        // The splash waits before it opens the rattle screen.
        waitForSplash();
        BouncingBallActivity rattle = Phone.followNext(BouncingBallActivity.class);
        // While the lock is on, the rattle screen may not be left.
        assertFalse(BouncingBallActivity.allowExit);
        // Leaving it presses Home, and Home now resolves to LockActivity.
        rattle.onPause();
        Intent home = Phone.nextStarted();
        assertTrue(isHome(home));
        ResolveInfo resolved = packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(LockActivity.class.getName(), resolved.activityInfo.name);
        // LockActivity is a SplashActivity, so it also leads back to the rattle screen.
        Phone.start(LockActivity.class, home);
        waitForSplash();
        Phone.followNext(BouncingBallActivity.class);
    }

    @Test
    public void disableButtonReleasesTheLockAndStartsTheRattle() {
        lockOn();
        LockEnableActivity enable = Phone.start(LockEnableActivity.class, new Intent(Phone.app(), LockEnableActivity.class)).get();
        enable.findViewById(R.id.btnDisableLock).performClick();
        assertEquals(0, RattleUtility.getChildLockSetting(enable));
        // Undoing the lock puts the components back to DEFAULT, not DISABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(LockActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(RecentActivityFlusher1.class));
        Phone.followNext(BouncingBallActivity.class);
    }

    @Test
    public void shutdownReleasesTheLock() {
        lockOn();
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Phone.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(LockActivity.class));
        // A shutdown leaves -1, unlike the 0 that the disable button and a crash store.
        assertEquals(-1, RattleUtility.getChildLockSetting(Phone.app()));
    }

    @Test
    public void crashReleasesTheLockAndLeavesForHome() throws InterruptedException {
        lockOn();
        final Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        assertTrue(handler instanceof RattleUnCaughtExceptionHandler);
        // The platform's default handler, which a test JVM does not set.
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Records what is handed on. Both calls below must reach it.
        ReflectionHelpers.setField(handler, "defaultUEH", (Thread.UncaughtExceptionHandler) (thread, e) -> handedOn.add(e));
        final IllegalStateException crash = new IllegalStateException("crash");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(LockActivity.class));
        assertEquals(0, RattleUtility.getChildLockSetting(Phone.app()));
        assertTrue(isHome(Phone.nextStarted()));

        // On a thread without a looper no toast can be made; the crash is handed on all the same.
        Thread worker = new Thread(() -> handler.uncaughtException(Thread.currentThread(), crash));
        worker.start();
        worker.join();
        // The main-thread crash and the worker's crash, in that order.
        assertEquals(Arrays.asList(crash, crash), handedOn);
    }

    @Test
    public void onTheMenuOnlyHomeOrBackLeavesThroughTheLock() {
        MainActivity main = Phone.menu();
        lockOn();
        // A volume key leaves the lock on.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LockActivity.class));
        // Back undoes the lock and presses Home.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(LockActivity.class));
        assertTrue(isHome(Phone.nextStarted()));
    }

    @Test
    public void aSplashLeftEarlyOpensTheNextScreenOnlyOnceItIsBack() {
        ActivityController<SplashActivity> splash = Phone.start(SplashActivity.class, new Intent(Phone.app(), SplashActivity.class));
        // Stopped before the splash delay ends, so nothing may start while it is away.
        splash.pause().stop();
        waitForSplash();
        assertNull(Phone.nextStarted());
        // Back in front, it opens the menu after another wait, since the lock is off.
        splash.restart().resume();
        waitForSplash();
        Phone.followNext(MainActivity.class);
    }
}

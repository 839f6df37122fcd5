/*
 * Static helpers that switch the LockActivity component on or off through PackageManager component
 * settings and ask which activity answers the home intent. Turning the lock off resets
 * LockActivity and the RecentActivityFlusher components to their default state.
 * simulateHomeButtonPress sends a home intent and resets the lock if that intent cannot be
 * started. Most failures are logged and swallowed, so callers get null or fallback results instead
 * of exceptions.
 */
package com.welrator.rattle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class LockManager {
	public static boolean DEBUG = false;
	private final static String TAG = "LockManager";
	/**
	 * Callers look for this substring in the resolved home class name to detect the system
	 * chooser.
	 */
	protected final static String RESOLVER_ACTIVTY_NAME = "ResolverActivity";

	public static void enableLockActivity(Context ctx,
			PackageManager packageManager) {

		try {
			enableComponent(ctx, packageManager, LockActivity.class,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("LockManager::enableLockActivity:", TAG,
					ex);
		}
	}

	public static void disableLockActivity(Context ctx,
			PackageManager packageManager) {

		try {
			// DEFAULT brings back the state declared in the manifest; DONT_KILL_APP keeps the app
			// process alive during the change.
			packageManager.setComponentEnabledSetting(new ComponentName(ctx,
					LockActivity.class),
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
					PackageManager.DONT_KILL_APP);
			// DEFAULT is passed, so the flushers are only reset and their chain is not started.
			flushRecentActivity(ctx, packageManager,
					PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);

		} catch (Exception ex) {
			RattleUtility.logErrorMsg("LockManager::enableLockActivity:", TAG,
					ex);
		}
	}

	public static void simulateHomeButtonPress(Context ctx) {
		try {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			// NEW_TASK allows starting from a non-Activity context; MULTIPLE_TASK asks for a new
			// task even if a home task exists.
			startMain.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(startMain);
			System.gc();
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("LockManager::enableLockActivity:", TAG,
					ex);
			// If the home intent fails, the lock component is reset to its default state.
			disableLockActivity(ctx, ctx.getPackageManager());
		}

	}

	public static void exitApp(Context ctx, PackageManager packageManager) {
		// The lock is reset before the home intent is sent, so that intent resolves without
		// LockActivity enabled.
		disableLockActivity(ctx, packageManager);
		simulateHomeButtonPress(ctx);
	}

	public static void enableComponent(Context ctx,
			PackageManager packageManager, Class clazz, int enabledState) {

		try {
			packageManager.setComponentEnabledSetting(new ComponentName(ctx,
					clazz), enabledState, PackageManager.DONT_KILL_APP);
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("enableComponent", TAG, ex);
		}
	}

	protected static boolean isLockActivityEnabled(Context context) {
		// Starts as true, so a failed query reports the lock as enabled.
		boolean result = true;
		try {
			PackageManager packageManager = context.getPackageManager();
			// Any explicit state other than DEFAULT counts as enabled, DISABLED included.
			result = !(packageManager
					.getComponentEnabledSetting(new ComponentName(context,
							LockActivity.class)) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("isLockActivityEnabled", TAG, ex);
		}
		return result;
	}

	protected static ResolveInfo getDefaultHomeResolveInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ResolveInfo resInfo = null;
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);

		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			// With CATEGORY_DEFAULT and MATCH_DEFAULT_ONLY the user's chosen default is returned,
			// or the chooser activity when no default is set.
			i.addCategory(Intent.CATEGORY_DEFAULT);
			resInfo = packageManager.resolveActivity(i,
					PackageManager.MATCH_DEFAULT_ONLY);
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("getDefaultHomeResolveInfo", TAG, ex);
		}
		return resInfo;
	}

	protected static String getHomeLauncherClassName(Context context) {
		String defaultLauncher = null;
		try {
			ResolveInfo resInfo = getDefaultHomeResolveInfo(context);
			// A null resolve result throws here; the exception is caught and null is returned.
			defaultLauncher = resInfo.activityInfo.name;
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("getHomeLauncherClassName", TAG, ex);
		}
		return defaultLauncher;
	}

	/**
	 * Sets the flusher activities to the given state; when they are enabled, starts the chain
	 * RecentActivityFlusher1 -> ... -> RecentActivityFlusher8 in a new task.
	 */
	protected static void flushRecentActivity(Context ctx,
			PackageManager packageManager, int enabledState) {
		try {
			Class[] flushers = { RecentActivityFlusher1.class, RecentActivityFlusher2.class,
					RecentActivityFlusher3.class, RecentActivityFlusher4.class,
					RecentActivityFlusher5.class, RecentActivityFlusher6.class,
					RecentActivityFlusher7.class, RecentActivityFlusher8.class };
			for (Class flusher : flushers) {
				enableComponent(ctx, packageManager, flusher, enabledState);
			}
			// The chain is started only for ENABLED; RecentActivityFlusher1 is launched in a new
			// task to begin it.
			if (enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				Intent flush = new Intent(ctx, RecentActivityFlusher1.class);
				flush.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(flush);
			}
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("flushRecentActivity", TAG, ex);
		}
	}
}

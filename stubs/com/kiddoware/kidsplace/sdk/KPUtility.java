package com.kiddoware.kidsplace.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Stand-in for the Kids Place SDK, the library through which this app talks to Kids Place, another
 * app on the phone. It is not served by any registry, so only the members this app calls are here,
 * answering from what the phone really has: the installed package, its running process and its
 * launch intent. The PIN and its hint, which Kids Place itself keeps, are read from a preferences
 * file of this stand-in's own that only a test or a try sets; while no PIN is set, every PIN is
 * refused.
 */
public class KPUtility {
    public static final String KIDSPLACE_PACKAGE = "com.kiddoware.kidsplace";
    public static final String PREFS_NAME = "kidsplace_sdk_standin";
    public static final String KEY_PIN = "pin";
    public static final String KEY_PIN_HINT = "pinHint";

    /** Kids Place's versionCode when it is installed, else -1. */
    public static int isKidsPlaceInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(KIDSPLACE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Whether Kids Place's process is among the running app processes. */
    public static boolean isKidsPlaceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (KIDSPLACE_PACKAGE.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts Kids Place when it is installed, so that it can lock the phone around the caller. */
    public static void handleKPIntegration(Activity activity, int market) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(KIDSPLACE_PACKAGE);
        if (launch != null) {
            activity.startActivity(launch);
        }
    }

    public static String getPinHint(Context context) {
        return prefs(context).getString(KEY_PIN_HINT, "");
    }

    public static boolean validatePin(Context context, String pin) {
        String stored = prefs(context).getString(KEY_PIN, null);
        return stored != null && stored.equals(pin);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

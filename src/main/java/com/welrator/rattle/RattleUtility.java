/*
 * Groups the app's static helpers and one shared instance. It stores settings in two
 * SharedPreferences files, the named PREFS_NAME file and the default preferences. It also sends
 * analytics events through the application's Firebase Analytics object, writes errors to logcat
 * and an appended crash-log file, opens store and web links as ACTION_VIEW intents, and derives
 * license and child-lock state from installed packages and KPUtility. Most methods catch their own
 * exceptions, log them through logErrorMsg and return a fallback, so callers get defaults instead
 * of failures. License state is cached in a static field, while airplane-mode and app-active state
 * live on the singleton from GetInstance.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.kiddoware.kidsplace.sdk.KPUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The constructor is private, so instance state (airplane mode, app-active flag) is reached only
 * through GetInstance; everything else is static.
 */
public class RattleUtility {
    /**
     * Private preferences file holding airplane mode, vibrator, background sound, app version and
     * the int child-lock value; every other key below is kept in the default preferences instead.
     */
    public static final String PREFS_NAME = "com.welrator.PrefsFile";
    /**
     * Pattern used by now() for the timestamp prefixed to log lines: 24-hour clock, second
     * precision, default time zone.
     */
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    public static final String KEY_LICENSED_VERSION = "licensedVersion";
    private static final String KEY_ONBOARDING_STEP = "onboardingStep";

    public static final String KEY_KEEP_SCREEN_ON = "keepHomeScreenOn";
    public static final String KEY_CHILD_LOCK_SETTING = "childLockEnabled";
    private static final String KEY_CUSTOM_LOGIN = "useKBSBCustomLogin";
    public static final String KEY_USE_KPSB_PASSWORD = "useKPSBPassword";

    public static final String KEY_FIRST_TIME_SETTING = "firstTimeValue";
    public static final String KEY_INSTALL_DATE_SETTING = "installDateValue";

    private static final String KEY_2 = "YOUR_KEY_HERE";

    /**
     * Default crash-log folder; setLogFolder replaces it with the context's files directory.
     * LOG_FILE_NAME begins with a slash because it is appended straight onto a folder path with no
     * separator.
     */
    public static String LOG_FILE_FOLDER = "/data/data/com.welrator.rattle/files";
    public static String LOG_FILE_NAME = "/babyrattlelog.txt";

    private static final String TAG = "RattleUtility";
    /**
     * LOGGING_MSG gates verbose logMsg output; LOGGING_ERR gates both logcat error lines and
     * crash-file writes.
     */
    private static boolean LOGGING_MSG = false;
    private static boolean LOGGING_ERR = true;
    protected static String APP_MARKET = "android_market";
    public static final int ANDROID_MARKET1 = 1;
    /**
     * Passed unchanged to KPUtility.handleKPIntegration by handleKPIntegration.
     */
    public static int APP_MARKET1 = ANDROID_MARKET1;
    protected static final String VODAFONE_MARKET = "vodafone_market";
    protected static final String ANDROID_MARKET = "android_market";
    protected static final String NOOK_MARKET = "nook_market";
    protected static final String VERIZON_MARKET = "verizon_market";
    protected static final String SAMSUNG_MARKET = "samsung_market";
    protected static final String AMAZON_MARKET = "amazon_market";
    protected static final String SOCIO_MARKET = "socio_market";
    /**
     * Eagerly created single instance returned by GetInstance.
     */
    private static final RattleUtility INSTNACE = new RattleUtility();

    protected static String FACEBOOK_FAN_PAGE = "http://m.facebook.com/example.vendor";
    protected static String GOOGLE_ANALYSTICS_ID = "UA-XXXXXXX-X";
    protected static final String KIDDOWARE_APP_URL = "http://vendor.example/app/baby-rattle-toy-child-lock/";

    private static boolean errorReported = false;
    /**
     * isOrgAirplaneModeSet guards orgAirplaneMode so the first captured reading sticks until
     * updateOrgAirplaneMode clears the flag.
     */
    private boolean isOrgAirplaneModeSet = false;
    private boolean orgAirplaneMode;
    private boolean isAppActive;

    /**
     * Cached license flag; it is false until checkForLicense, setLicencedVersion or
     * isLicencedVersion(Context) assigns it.
     */
    private static boolean isLicensed;
    /**
     * If either of these packages is installed, checkForLicense reports the app as licensed.
     */
    private static String RATTLE_DONATE_PKG_NAME_1 = "com.welrator.rattle.donate1";
    private static String RATTLE_DONATE_PKG_NAME_2 = "com.welrator.rattle.donate2";
    public static String KIDSPLACE_PKG_NAME = "com.kiddoware.kidsplace";


    private RattleUtility() {
    }

    public static RattleUtility GetInstance() {
        return INSTNACE;
    }

    /**
     * Points the crash log at the app's internal files directory; call it before errors are
     * logged, or writes go to the fixed default folder.
     */
    public static void setLogFolder(Context context) {
        LOG_FILE_FOLDER = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Strips slashes from the name and sends it with a one-element array holding an empty string.
     * For example "/ChildLock_Enabled" is sent as "ChildLock_Enabled". Failures are logged without
     * a stack trace.
     */
    public static void trackThings(String eventName, Context context) {
        try {
            trackEvents(cleanFirebaseEventName(eventName), new String[]{""});
        } catch (Exception ex) {
            logErrorMsg("trackThings", TAG);
        }

    }

    /**
     * A null name becomes "select_content"; only slash characters are removed, so other characters
     * pass through unchanged.
     */
    private static String cleanFirebaseEventName(String eventName) {
        return eventName != null ? eventName.replace("/", "") : "select_content";
    }


    /**
     * Sends nothing when the analytics object is null. Descriptions go under the single bundle key
     * "value" as a string array; a null or empty array sends the event with an empty bundle.
     */
    public static void trackEvents(String eventTitle, String[] eventDescription) {
        try {
            if (MyApplication.getFirebaseAnalytics() != null) {
                Bundle params = new Bundle();
                if (eventDescription != null && eventDescription.length > 0) {
                    params.putStringArray("value", eventDescription);
                }
                MyApplication.getFirebaseAnalytics().logEvent(eventTitle, params);
            }
        } catch (Exception ex) {
            logErrorMsg("trackEvents", TAG);
        }
    }


    /**
     * Captures the system airplane mode once: a value of 1 means on, anything else off, and a
     * missing setting reads as 0. Later calls do nothing until updateOrgAirplaneMode resets the
     * flag. Because the flag is set before the read, a failing read still counts as captured and
     * leaves the value false.
     */
    public void setOrgAirplaneMode(Context context) {
        try {
            if (isOrgAirplaneModeSet == false) {
                isOrgAirplaneModeSet = true;
                orgAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
            }
        } catch (Exception ex) {
            logErrorMsg("setOrgAirplaineMode:", TAG, ex);
        }
    }

    /**
     * Clearing the flag first is what makes setOrgAirplaneMode read the current system value again
     * instead of keeping the old capture.
     */
    public void updateOrgAirplaneMode(Context context) {
        isOrgAirplaneModeSet = false;
        setOrgAirplaneMode(context);
    }

    public boolean getIsAppActive() {
        return isAppActive;
    }

    public void setIsAppActive(boolean active) {
       isAppActive  = active;
    }

    /**
     * Returns the value captured by setOrgAirplaneMode, or false if nothing was captured yet.
     */
    protected boolean getOrgAirplaneMode(Context context) {
        return orgAirplaneMode;
    }

    /**
     * Reads the persisted "airplaneMode" flag, which is separate from the in-memory captured
     * value; it is false when missing or unreadable.
     */
    public boolean getStoredAirplaneModeSetting(Context context) {

        boolean airplaneMode = false;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            airplaneMode = settings.getBoolean("airplaneMode", false);
        } catch (Exception ex) {
            logErrorMsg("getStoredAirplaineModeSetting:", TAG, ex);
        }
        return airplaneMode;
    }

    /**
     * commit writes synchronously, so a following getStoredAirplaneModeSetting sees the new value.
     */
    protected void saveStoredAirplaneModeSetting(Context context, boolean airplaneModeEnabled) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("airplaneMode", airplaneModeEnabled);
            editor.commit();
        } catch (Exception ex) {
            logErrorMsg("saveStoredAirplaneModeSetting:", TAG, ex);
        }
    }

    /**
     * Int child-lock value in the PREFS_NAME file. -1 means never set or unreadable. This is
     * separate from the boolean in the default preferences that isChildLockEnabled uses.
     */
    public static int getChildLockSetting(Context context) {
        int value = -1;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            value = settings.getInt("childLockValue", -1);
        } catch (Exception ex) {
            logErrorMsg("getChildLockSetting:", TAG, ex);
        }
        return value;
    }

    /**
     * True only when the boolean preference is set and KPUtility.isKidsPlaceInstalled returns a
     * positive number; a result of 0 or -1 gives false. If the KPUtility call throws, the
     * preference value already read is returned.
     */
    public static boolean isChildLockEnabled(Context context) {
        boolean value = false;

        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            value = prefs.getBoolean(KEY_CHILD_LOCK_SETTING, false);

            if (!value)
                return false;

            // Only reached when the preference is true, so KPUtility is not queried while the lock
            // is off.
            int ret = KPUtility.isKidsPlaceInstalled(context);

            if (ret > 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            logErrorMsg("getChildLockSetting:", TAG, e);
        }
        return value;
    }


    /**
     * Writes the int read by getChildLockSetting and enforceChildLock; the boolean used by
     * isChildLockEnabled is left unchanged.
     */
    protected void setChildLockSetting(Context context, int intVal) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("childLockValue", intVal);
            editor.commit();
        } catch (Exception ex) {
            logErrorMsg("setChildLockSetting:", TAG, ex);
        }
    }


    /**
     * Writes the boolean read by isChildLockEnabled and logs the ChildLock_Enabled event on every
     * call, whether enabling or disabling.
     */
    public static void setChildLockEnabled(Context context, boolean enabled) {
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(KEY_CHILD_LOCK_SETTING, enabled);

            editor.commit();
            trackThings("/ChildLock_Enabled", context);

        } catch (Exception e) {
            logErrorMsg("setChildLockSetting:", TAG, e);

        }
    }

    /**
     * Defaults to true when the key is missing, but returns false if reading throws.
     */
    protected boolean getVibratorSetting(Context context) {
        boolean value = false;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            value = settings.getBoolean("vibratorState", true);
        } catch (Exception ex) {
            logErrorMsg("getVibratorSetting:", TAG, ex);
        }
        return value;
    }

    protected void setVibratorSetting(Context context, boolean state) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("vibratorState", state);
            editor.commit();
        } catch (Exception ex) {
            logErrorMsg("setVibratorSetting:", TAG, ex);
        }
    }

    /**
     * Background sound counts as on both when the key is missing and when reading fails.
     */
    public boolean isBgSoundEnabled(Context context) {
        boolean isBgSoundEnabled = true;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            isBgSoundEnabled = settings.getBoolean("enableBgSound", true);
        } catch (Exception ex) {
            logErrorMsg("isBgSoundEnabled:", TAG, ex);
        }
        return isBgSoundEnabled;
    }

    protected void setBgSoundSetting(Context context, boolean state) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("enableBgSound", state);
            editor.commit();
        } catch (Exception ex) {
            logErrorMsg("setBgSoundSetting:", TAG, ex);
        }
    }

    /**
     * Stores this package's versionCode as a string and returns true when it differs from the
     * stored one. Example: stored "" and versionCode 12 stores "12" and returns true, and the next
     * call returns false. If the package lookup fails the new version is "", which matches the
     * empty default, so nothing is written.
     */
    protected boolean setCurrentAppVersion(Context context) {
        boolean retVal = false;
        try {
            String old_version = getCurrentAppVersion(context);
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo("com.welrator.rattle", PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            String new_version = "";
            if (packageInfo != null) {
                new_version = "" + packageInfo.versionCode;
            }


            if (!old_version.equals(new_version)) {
                SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("appVersion", new_version);
                editor.commit();
                retVal = true;
            }
        } catch (Exception ex) {
            logErrorMsg("setCurrentAppVersion:", TAG, ex);
        }
        return retVal;
    }

    /**
     * Returns "" when no version has been stored yet or reading fails.
     */
    public static String getCurrentAppVersion(Context context) {
        String value = "";
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            value = settings.getString("appVersion", "");
        } catch (Exception ex) {
            logErrorMsg("getCurrentAppVersion:", TAG, ex);
        }

        return value;
    }

    /**
     * Verbose output only; it is silent while LOGGING_MSG is false.
     */
    public static void logMsg(String msg, String tag) {
        if (LOGGING_MSG) {
            String out = now() + ": " + msg;
            Log.v(tag, out);
        }
    }

    /**
     * Writes one timestamped line to logcat and appends timestamp, tag and message to the crash
     * file, opening the file anew on each call.
     */
    private static void logErrorMsg(String msg, String tag) {
        if (LOGGING_ERR) {
            String out = now() + ": " + msg;
            Log.e(tag, out);
            writeCrashLog(LOG_FILE_FOLDER, now() + ": " + tag + ": " + msg);
        }
    }

    /**
     * Logs the short message first, then builds a report with the exception message, one
     * class::method::line group per stack frame, the printed stack trace and a footer, and logs
     * that too. Each error therefore yields two logcat entries and two file appends, both tagged
     * with this class's TAG.
     */
    public static void logErrorMsg(String msg, String tag, Throwable t) {
        if (LOGGING_ERR) {
            logErrorMsg(msg, TAG);
            StackTraceElement[] trace = t.getStackTrace();
            int length = trace.length;
            StringBuilder sbReport = new StringBuilder();
            String exceptionMessage = "\nException Message:" + t.getMessage() + "\n";
            sbReport.append(exceptionMessage);
            // Each frame is preceded by its own "Stack Trace Metadata:" header, and frames are
            // joined without newlines.
            for (int i = 0; i < length; i++) {
                String stackTraceMetadata = "Stack Trace Metadata:\n";
                sbReport.append(stackTraceMetadata);
                stackTraceMetadata = trace[i].getClassName() + "::";
                sbReport.append(stackTraceMetadata);
                stackTraceMetadata = trace[i].getMethodName() + "::";
                sbReport.append(stackTraceMetadata);
                stackTraceMetadata = trace[i].getLineNumber() + "::";
                sbReport.append(stackTraceMetadata);

            }
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String rawStackTrace = "\nRaw Stack Trace:" + sw.toString() + "\n";
            sbReport.append(rawStackTrace);
            String footer = "\n*******END OF ERROR****\n";
            sbReport.append(footer);
            logErrorMsg(sbReport.toString(), TAG);
            if (!errorReported) {
                errorReported = true;
            }
        }
    }


    /**
     * Opens the file in append mode for every call, writes the build header, then the line with no
     * trailing newline. Its own failures go only to logcat, because routing them through
     * logErrorMsg would call writeCrashLog again.
     */
    public static void writeCrashLog(String androidLogFolderPath, String line) {

        String logFilePath = androidLogFolderPath + LOG_FILE_NAME;
        FileWriter fw = null;
        {
            try {
                fw = new FileWriter(logFilePath, true);//the true will append the new data
                writeLogHeader(fw);
                fw.append(line);
            } catch (FileNotFoundException fnf) {
                Log.e(TAG, now() + ": " + "writeCrashLog:" + "filenotfound:" + fnf.getMessage());
            } catch (IOException i) {
                Log.e(TAG, now() + ": " + "writeCrashLog:" + "ioexception:" + i.getMessage());
            } finally {
                // Flushing and closing in finally releases the file even when append fails; errors
                // from close are dropped.
                if (fw != null) {
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e) {
                    }
                }

            }
        }
    }

    /**
     * Build.DISPLAY and Build.FINGERPRINT, each followed by a newline, are written before every
     * appended log line.
     */
    private static void writeLogHeader(FileWriter file) {
        try {
            String buildDisplay = Build.DISPLAY + "\n" + Build.FINGERPRINT
                    + "\n";
            file.write(buildDisplay);
        } catch (Exception ex) {
            Log.e(TAG, now() + ": " + "writeLogHeader:" + ex.getMessage());
        }
    }

    /**
     * Reads the whole crash log into a string using the platform default charset. It returns ""
     * when the file is missing or the read fails; File.length is 0 for a missing file, so the
     * first buffer is empty.
     */
    public static String getErrorText(String androidLogFolderPath) {
        String data = "";
        String logFilePath = androidLogFolderPath + LOG_FILE_NAME;

        byte[] buffer = new byte[(int) new File(logFilePath).length()];
        BufferedInputStream f = null;
        try {
            File f1 = new File(logFilePath);
            if (f1.exists()) {
                buffer = new byte[(int) f1.length()];
                f = new BufferedInputStream(new FileInputStream(logFilePath));
                f.read(buffer);
                data = new String(buffer);
            }
        } catch (FileNotFoundException e) {
            logErrorMsg("getErrorText:" + "fileNotFoundException", TAG, e);
        } catch (IOException ex) {
            logErrorMsg("getErrorText:" + "ioexception", TAG, ex);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
        }

        return data;
    }


    /**
     * A new SimpleDateFormat is built on each call because instances of that class are not safe to
     * share across threads.
     */
    private static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }


    /**
     * Opens the store page for the first donate package, picking the URL form from APP_MARKET.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the intent.
     */
    public static void upgrade(Context context) {
        try {
            String marketURL = "market://details?id=" + RATTLE_DONATE_PKG_NAME_1;
            String amazonMarketURL = "http://www.amazon.com/gp/mas/dl/android?p=" + RATTLE_DONATE_PKG_NAME_1;
            String samsungMarketURL = "samsungapps://ProductDetail/" + RATTLE_DONATE_PKG_NAME_1;
            String strURL = marketURL;
            if (APP_MARKET.equals(AMAZON_MARKET)) {
                strURL = amazonMarketURL;
            } else if (APP_MARKET.equals(SAMSUNG_MARKET)) {
                strURL = samsungMarketURL;
            }

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.setData(Uri.parse(strURL));
            context.startActivity(myIntent);
        } catch (Exception ex) {
            logErrorMsg("upgrade", TAG, ex);
        }
    }

    /**
     * Returns the cached flag without reading preferences, so it is false until one of the methods
     * that set isLicensed has run.
     */
    public static boolean isLicencedVersion() {
        return isLicensed;
    }

    /**
     * Refreshes the cache from the default preferences; on failure it returns whatever was cached
     * before.
     */
    protected static boolean isLicencedVersion(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            isLicensed = prefs.getBoolean(KEY_LICENSED_VERSION, false);
        } catch (Exception e) {
            logErrorMsg("isLicencedVersion:", TAG, e);
        }
        return isLicensed;

    }

    /**
     * The cache is updated before the write, so it holds the new value even if the preference
     * write throws.
     */
    protected static void setLicencedVersion(Context context, boolean licenced) {

        try {
            isLicensed = licenced;

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(RattleUtility.KEY_LICENSED_VERSION, licenced);

            editor.commit();

        } catch (Exception e) {
            logErrorMsg("setLicencedVersion:", TAG, e);

        }

    }

    /**
     * Resets the flag, checks the first donate package and then the second, and persists the
     * result. Uninstalling both packages therefore turns the license off on the next check.
     */
    public static boolean checkForLicense(Context context) {
        isLicensed = false;

        if (getPackageInfo(RATTLE_DONATE_PKG_NAME_1, context) != null) {
            isLicensed = true;
        } else if (getPackageInfo(RATTLE_DONATE_PKG_NAME_2, context) != null) {
            isLicensed = true;
        }

        setLicencedVersion(context, isLicensed);

        return isLicensed;
    }

    /**
     * Returns null both when the package is not installed and when any other exception occurs.
     */
    private static PackageInfo getPackageInfo(String packageName, Context context) {
        PackageInfo packageInfo = null;

        try {
            try {
                PackageManager pm = context.getPackageManager();
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                logMsg(packageName + " exists", TAG);

            } catch (PackageManager.NameNotFoundException e) {
                logMsg(packageName + "does not exists", TAG);
                packageInfo = null;

            }
        } catch (Exception ex) {

        }
        return packageInfo;
    }

    /**
     * Returns the stored install timestamp in milliseconds, or the current time when none is
     * stored or reading fails, so an unset date looks like "now".
     */
    protected static long getInstalledDate(Context context) {

        long val = System.currentTimeMillis();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            val = prefs.getLong(RattleUtility.KEY_INSTALL_DATE_SETTING, val);
        } catch (Exception e) {
            logErrorMsg("getInstalledDate:", TAG, e);
        }
        return val;
    }

    /**
     * Every call also overwrites the install date with the current time, whatever val is.
     */
    public static void setFirstTimeSetting(Context context, boolean val) {
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(RattleUtility.KEY_FIRST_TIME_SETTING, val);
            editor.putLong(RattleUtility.KEY_INSTALL_DATE_SETTING, System.currentTimeMillis());
            editor.commit();

        } catch (Exception e) {
            logErrorMsg("setFirstTimeSetting:", TAG, e);

        }
    }





    protected static String getMarketURL(boolean playMarketSupported) {

        String useMarketURL = "market://details?id=com.welrator.rattle";

        if (playMarketSupported) {
            useMarketURL = "https://play.google.com/store/apps/details?id=com.welrator.rattle";
        }

        if (APP_MARKET.equals(AMAZON_MARKET)) {
            useMarketURL = "http://www.amazon.com/gp/mas/dl/android?p=com.welrator.rattle";
        } else if (APP_MARKET.equals(SAMSUNG_MARKET)) {
            useMarketURL = "samsungapps://ProductDetail/com.welrator.rattle";
        }

        return useMarketURL;
    }

    /**
     * Same precedence as getMarketURL, applied to any package name.
     */
    protected static String getMarketURLFromPackage(String packageName, boolean playMarketSupported) {
        String useMarketURL = "market://details?id=" + packageName;

        if (playMarketSupported) {
            useMarketURL = "https://play.google.com/store/apps/details?id=" + packageName;
        }

        String amazonMarketURL = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        String samsungMarketURL = "samsungapps://ProductDetail/" + packageName;

        if (APP_MARKET.equals(AMAZON_MARKET)) {
            useMarketURL = amazonMarketURL;
        } else if (APP_MARKET.equals(SAMSUNG_MARKET)) {
            useMarketURL = samsungMarketURL;
        }

        return useMarketURL;
    }

    /**
     * Returns false only on NameNotFoundException; any other exception falls through to true.
     */
    protected static boolean isPackageExists(String targetPackage, Context cxt) {
        try {
            cxt.getPackageManager()
                    .getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
            logMsg(targetPackage + " exists", TAG);
        } catch (PackageManager.NameNotFoundException e) {
            logMsg(targetPackage + "does not exists", TAG);
            return false;
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Failures such as no app able to handle the URL are silently ignored.
     */
    public static void showWebPage(Context context, String url) {
        try {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browse);
        } catch (Exception e) {

        }
    }

    public static void showAppInMarket(String packageName, Context context) {
        try {
            // The referrer is URL-encoded (%3D for '=', %26 for '&') so it stays one query
            // parameter; the alternate store URLs carry no referrer.
            String marketURL = "market://details?id=" + packageName
                    + "&referrer=utm_source%3Drattle_app%26utm_medium%3Dandroid_app%26utm_term%3Dsettings%26utm_campaign%3Dsettings";

            String amazonMarketURL = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
            String samsungMarketURL = "samsungapps://ProductDetail/" + packageName;

            String strURL = marketURL;
            if (APP_MARKET.equals(AMAZON_MARKET)) {
                strURL = amazonMarketURL;
            } else if (APP_MARKET.equals(SAMSUNG_MARKET)) {
                strURL = samsungMarketURL;
            }

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.setData(Uri.parse(strURL));
            context.startActivity(myIntent);

        } catch (Exception ex) {
            logErrorMsg("showAppInMarket", TAG, ex);
        }
    }

    /**
     * Has no try/catch, so an exception from startActivity reaches the caller.
     */
    public static void showPrivacyPolicy(Context context) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String strURL = "http://vendor.example/privacy-policy/";
        myIntent.setData(Uri.parse(strURL));
        context.startActivity(myIntent);

    }

    /**
     * apply writes asynchronously; the argument is returned as given even if the write fails.
     */
    public static boolean setKPSBPasswordForSettingsLock(Context context, boolean use) {
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(KEY_USE_KPSB_PASSWORD, use).apply();

        } catch (Exception e) {
            logErrorMsg("setKPSBPasswordForSettingsLock:", TAG, e);

        }
        return use;
    }

    /**
     * True only when KPUtility.isKidsPlaceInstalled does not return -1 and the int child-lock
     * value has been set. This uses the int setting, not the boolean from isChildLockEnabled.
     */
    public static boolean enforceChildLock(Activity activity) {
        boolean ret = false;
        try {

            int kpSBVal = KPUtility.isKidsPlaceInstalled(activity.getApplicationContext());
            // -1 means Kids Place is not installed
            if ((kpSBVal != -1) && (RattleUtility.getChildLockSetting(activity) != -1)) {
                ret = true;
            } else {
                ret = false;
            }


        } catch (Exception e) {
            logErrorMsg("enforceChildLock", TAG, e);
        }

        return ret;

    }

    /**
     * False when the key is missing; true is returned only if reading throws.
     */
    public static boolean useKPSBPasswordForSettingsLock(Context context) {
        boolean ret = true;
        try {

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            ret = prefs.getBoolean(KEY_USE_KPSB_PASSWORD, false);
        } catch (Exception ex) {
            logErrorMsg("useKPSBPasswordForSettingsLock:", TAG, ex);
        }

        return ret;

    }

    /**
     * Logs the KP_API_CALL event on every call and hands off to KPUtility only when
     * isChildLockEnabled is true. The return value is always false.
     */
    public static boolean handleKPIntegration(Activity activity) {
        try {

            trackThings("/KP_API_CALL", activity);

            if (isChildLockEnabled(activity)) {
                KPUtility.handleKPIntegration(activity, APP_MARKET1);
            }
        } catch (Exception e) {
            logErrorMsg("handleKPIntegration", TAG, e);

        }
        return false;

    }


    /**
     * A package-manager lookup of KIDSPLACE_PKG_NAME, separate from the
     * KPUtility.isKidsPlaceInstalled call used elsewhere.
     */
    public static boolean isKidsPlaceInstalled(Context context) {
        return isPackageExists(KIDSPLACE_PKG_NAME, context);
    }

    /**
     * A null value becomes "from_kp" and is inserted unencoded as both term and campaign. Example:
     * "settings" yields ...utm_term%3Dsettings%26utm_campaign%3Dsettings.
     */
    public static String getPlayStoreReferredQS(String quickSearch) {
        if (quickSearch == null) {
            quickSearch = "from_kp";
        }

        return "utm_source%3Dkidsplace_app%26utm_medium%3Dandroid_app%26utm_term%3D" + quickSearch + "%26utm_campaign%3D" + quickSearch;

    }

    /**
     * Keep-screen-on counts as enabled when the key is missing or reading fails.
     */
    public static boolean getKeepScreenOnSetting(Context context) {

        boolean enable = true;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            enable = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true);

        } catch (Exception e) {
            logErrorMsg("getKeepScreenOnSetting:", TAG, e);

        }

        return enable;
    }


    /**
     * True when the key is missing, so a fresh install reads as first time; false if reading
     * fails.
     */
    public static boolean getFirstTimeSetting(Context context) {

        boolean val = false;

        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            val = prefs.getBoolean(RattleUtility.KEY_FIRST_TIME_SETTING, true);
        } catch (Exception e) {
            logErrorMsg("getFirstTimeSetting:", TAG, e);

        }
        return val;
    }

    /**
     * commit writes synchronously, so getLastOnboardingStep sees the step at once.
     */
    public static void setLastOnboardingStep(Context context, int step) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(RattleUtility.KEY_ONBOARDING_STEP, step);
            editor.commit();

        } catch (Exception ex) {
            logErrorMsg("setLastOnboardingStep:", TAG, ex);
        }
    }

    /**
     * Returns -1 when no step has been saved or reading fails.
     */
    public static int getLastOnboardingStep(Context context) {
        int step = -1;

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            step = prefs.getInt(RattleUtility.KEY_ONBOARDING_STEP, -1);


        } catch (Exception ex) {
            logErrorMsg("getLastOnboardingStep:", TAG, ex);
        }

        return step;
    }

}

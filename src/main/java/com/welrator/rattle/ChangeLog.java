package com.welrator.rattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The change log, shown once for each new versionName: firstRun() says whether the running version
 * differs from the last one whose change log was confirmed with OK.
 */
public class ChangeLog {
    private static final String TAG = "ChangeLog";
    private static final String KEY_LAST_VERSION = "changeLogLastVersion";

    private final Activity activity;
    private final SharedPreferences prefs;
    private final String currentVersion;

    public ChangeLog(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Non-null default so currentVersion is always set, even when the package lookup throws.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            RattleUtility.logErrorMsg("ChangeLog", TAG, ex);
        }
        this.currentVersion = version;
    }

    public boolean firstRun() {
        // True until OK has stored this exact version string. Any different versionName, older or
        // newer, shows the log again.
        return !currentVersion.equals(prefs.getString(KEY_LAST_VERSION, ""));
    }

    public AlertDialog getLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.changelog_title);
        builder.setMessage(Eula.readRawText(activity, R.raw.changelog));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only OK records the version. Dismissing the dialog any other way leaves
                // firstRun() true for the next start.
                prefs.edit().putString(KEY_LAST_VERSION, currentVersion).commit();
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}

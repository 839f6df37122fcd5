package com.welrator.rattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The licence agreement shown on the first start. Until the user accepts it, the acceptance being
 * kept in the default shared preferences, each start shows it; refusing finishes the activity.
 */
public class Eula {
    private static final String TAG = "Eula";
    private static final String KEY_EULA_ACCEPTED = "eulaAccepted";

    public static void show(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Once the flag is set the dialog is never built again. This class only ever writes true
        // to it.
        if (prefs.getBoolean(KEY_EULA_ACCEPTED, false)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.eula_title);
        builder.setMessage(readRawText(activity, R.raw.eula));
        // Cancelling counts as refusing because of the cancel listener below, so the activity
        // never goes on without acceptance.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // commit() writes synchronously, so the flag is stored before the dialog goes
                // away.
                prefs.edit().putBoolean(KEY_EULA_ACCEPTED, true).commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        builder.show();
    }

    /**
     * The whole text of a raw resource, or "" when it cannot be read.
     */
    static String readRawText(Activity activity, int rawId) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token. An empty resource has no token and gives "".
        try (InputStream in = activity.getResources().openRawResource(rawId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception ex) {
            RattleUtility.logErrorMsg("readRawText", TAG, ex);
            return "";
        }
    }
}

/*
 * Decides on each call whether to show a dialog promoting the package in LETTERS_PACKAGE, keeping
 * counters, timestamps and flags in the default shared preferences. showPromoDialog returns false
 * at once when the don't-show flag is set, or when the package is installed, which also sets that
 * flag. Otherwise it counts the launch in either the first-launch phase or the remind phase, and
 * calls showDialog once that phase's count and elapsed-time thresholds are met. The dialog's
 * buttons rewrite the same preferences through the editor passed in: install marks it tried and
 * opens a store link, remind starts the remind phase, and no thanks sets don't-show.
 */
package com.welrator.rattle;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LettersPromotionHelper {
    private static final String TAG = "LettersPromotionHelper";
    /**
     * With DAYS_FIRSTPROMPT at 0 the time check normally passes as soon as the count is reached,
     * so the sixteenth counted launch shows the dialog.
     */
    private static final int LAUNCHES_FIRSTPROMPT = 16;
    private static final int DAYS_FIRSTPROMPT = 0;
    private static final String PROMO_CLICKED_TRY = "mb_letters_promo_clickedtry";
    private static final String PROMO_REMIND = "mb_letters_promo_remindlater";
    private static final String PROMO_DONTSHOW = "mb_letters_promo_dontshowagain";
    private static final String COUNT_APPLAUNCH = "mb_letters_promo_app_launch_count";
    private static final String DATE_FIRSTLAUNCH = "mb_letters_promo_app_first_launch";
    /**
     * The remind phase needs at least 16 counted launches and one day, 86,400,000 ms, after
     * DATE_REMINDSTART before prompting again.
     */
    private static final int LAUNCHES_REMIND = 16;
    private static final int DAYS_REMINDPROMPT = 1;
    private static final String COUNT_REMINDLAUNCH = "mb_letters_promo_remind_launch_count";
    private static final String DATE_REMINDSTART = "mb_letters_promo_remind_start_date";
    private static final String LETTERS_PACKAGE = "com.kiddoware.letters";
    /**
     * Set by showDialog and read later by the install button's listener.
     */
    private static String appURI;

    /**
     * Each helper below commits the editor, so any puts made earlier on the same editor by
     * showPromoDialog are written out with it.
     */
    private static void clearFirstLaunchPrefs(SharedPreferences.Editor editor) {
        editor.remove(COUNT_APPLAUNCH);
        editor.remove(DATE_FIRSTLAUNCH);
        editor.commit();
    }

    private static void clearRemindPrefs(SharedPreferences.Editor editor) {
        editor.remove(PROMO_REMIND);
        editor.remove(COUNT_REMINDLAUNCH);
        editor.remove(DATE_REMINDSTART);
        editor.commit();
    }

    /**
     * Only commits; it removes no keys.
     */
    private static void clearRatedPrefs(SharedPreferences.Editor editor) {
        editor.commit();
    }

    private static void addRemindPrefs(SharedPreferences.Editor editor) {
        editor.putBoolean(PROMO_REMIND, true);
        editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
        editor.commit();
    }

    private static void addRatedPrefs(SharedPreferences.Editor editor) {
        editor.putBoolean(PROMO_CLICKED_TRY, true);
        editor.putBoolean(PROMO_DONTSHOW, true);
        editor.commit();
    }

    /**
     * Clears the remind state, then sets PROMO_DONTSHOW, which makes each later showPromoDialog
     * call return false; the first-launch keys are left alone.
     */
    private static void addDontShowPref(SharedPreferences.Editor editor) {
        clearRemindPrefs(editor);
        clearRatedPrefs(editor);
        editor.putBoolean(PROMO_DONTSHOW, true);
        editor.commit();
    }

    public static boolean showPromoDialog(Context context1) {
        RattleUtility.logMsg("showPromoDialog", TAG);
        long appFirstLaunchDate, remindStartDate, launches, remindLaunches;
        final Context context = context1;
        boolean flag;
        SharedPreferences.Editor editor;
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context1);
            editor = prefs.edit();
            boolean dontShow = prefs.getBoolean(PROMO_DONTSHOW, false);
            if (dontShow){
                RattleUtility.logMsg("dontShow::"+dontShow, TAG);
                return false;
            }
            // An installed package turns the promotion off for good and skips all counting.
            flag = isPackageExists(LETTERS_PACKAGE, context1);
            if (flag) {
                RattleUtility.logMsg("isPackageExists::TRUE", TAG);
                addDontShowPref(editor);
                return false;
            }
            launches = prefs.getLong(COUNT_APPLAUNCH, 0);
            remindLaunches = prefs.getLong(COUNT_REMINDLAUNCH, 0);
            appFirstLaunchDate = prefs.getLong(DATE_FIRSTLAUNCH, 0);
            remindStartDate = prefs.getLong(DATE_REMINDSTART, 0);
            boolean remindLater = prefs.getBoolean(PROMO_REMIND, false);
            // Remind phase: DATE_REMINDSTART is normally written by addRemindPrefs and is filled
            // in here only when it is missing.
            if (remindLater) {
                RattleUtility.logMsg("remindLater", TAG);
                remindLaunches++;
                editor.putLong(COUNT_REMINDLAUNCH, remindLaunches);
                if (remindStartDate == 0) {
                    remindStartDate = System.currentTimeMillis();
                    editor.putLong(DATE_REMINDSTART, remindStartDate);
                }
                if (remindLaunches >= LAUNCHES_REMIND) {
                    RattleUtility.logMsg("launches >= LAUNCHES_REMIND", TAG);
                    // Example: with the remind start at time T, the sixteenth remind launch shows
                    // the dialog only if now is at least T + 86,400,000 ms; otherwise the count
                    // keeps rising past 16 and each later launch checks the time again.
                    if (System.currentTimeMillis() >= remindStartDate + ((long) DAYS_REMINDPROMPT * 24l * 60l * 60l * 1000l)) {
                        // The remind keys are removed before showing, so unless a button sets the
                        // phase again, the next call counts in the first-launch phase.
                        clearRemindPrefs(editor);
                        RattleUtility.logMsg("launches >= LAUNCHES_REMIND::check pass", TAG);
                        return showDialog(context, editor);
                    }
                }
                editor.commit();
                return false;
            } else {
                // Example: with 15 launches stored, this call makes 16, which meets
                // LAUNCHES_FIRSTPROMPT. The first-launch keys are then cleared and the dialog
                // shown, so the count starts again from 1 if no button is pressed.
                launches++;
                editor.putLong(COUNT_APPLAUNCH, launches);
                if (appFirstLaunchDate == 0) {
                    RattleUtility.logMsg("appFirstLaunchDate == 0", TAG);
                    appFirstLaunchDate = System.currentTimeMillis();
                    editor.putLong(DATE_FIRSTLAUNCH, appFirstLaunchDate);
                }
                if (launches >= LAUNCHES_FIRSTPROMPT) {
                    RattleUtility.logMsg("launches >= LAUNCHES_FIRSTPROMPT", TAG);
                    if (System.currentTimeMillis() >= appFirstLaunchDate + ((long) DAYS_FIRSTPROMPT * 24l * 60l * 60l * 1000l)) {
                        clearFirstLaunchPrefs(editor);
                        RattleUtility.logMsg("launches >= LAUNCHES_FIRSTPROMPT::check pass", TAG);
                        return showDialog(context, editor);
                    }
                }
                editor.commit();
                return false;
            }
        } catch (Exception ex) {
            // Any exception, including one from the preferences, gives false and no dialog.
            RattleUtility.logErrorMsg("showPromoDialog", TAG, ex);
            return false;
        }
    }

    /**
     * Returns true once the dialog is shown and false if building it throws; the listeners keep
     * the editor from showPromoDialog and write through it later.
     */
    private static boolean showDialog(final Context mContext, final SharedPreferences.Editor editor) {
        try {
            appURI = "market://details?id=com.kiddoware.letters&referrer=utm_source%3Drattle_app%26utm_medium%3Dandroid_app%26utm_term%3Dletters_promotion%26utm_campaign%3Dletters_promotion";

            // APP_MARKET selects the store link, and a value other than the two checked keeps the
            // market link with its referrer parameters.
            if (RattleUtility.APP_MARKET.equals("amazon_market")) {
                appURI = "http://www.amazon.com/gp/mas/dl/android?p=com.kiddoware.letters";
            } else if (RattleUtility.APP_MARKET.equals("samsung_market")) {
                appURI = "samsungapps://ProductDetail/com.kiddoware.letters";
            }

            final Dialog dialog = new Dialog(mContext);
            dialog.setTitle(R.string.promoLettersDialogTitle);
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout promodailog = (LinearLayout) li.inflate(R.layout.promo_dialog, null, false);
            TextView description = (TextView) promodailog.findViewById(R.id.promo_description);
            description.setText(R.string.promoLetters_text);
            ImageView image = (ImageView) promodailog.findViewById(R.id.imagePromo);
            image.setImageResource(R.drawable.letters);
            Button trybtn = (Button) promodailog.findViewById(R.id.promo_trybtn);
            trybtn.setText("Install It!!");
            trybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clears both phases' keys and commits the tried and don't-show flags
                        // before opening appURI; an exception anywhere in these steps falls back
                        // to addDontShowPref.
                        if (editor != null) {
                            clearFirstLaunchPrefs(editor);
                            clearRemindPrefs(editor);
                            addRatedPrefs(editor);
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURI)));
                        }
                    } catch (Exception ex) {
                        if (editor != null) {
                            addDontShowPref(editor);
                        }
                    } finally {
                        dialog.dismiss();
                    }
                }
            });
            Button remindbtn = (Button) promodailog.findViewById(R.id.promo_remindbtn);
            remindbtn.setText("Remind me later");
            remindbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (editor != null) {
                            // Resets both phases' keys, then starts the remind phase with the
                            // current time as its start.
                            clearFirstLaunchPrefs(editor);
                            clearRemindPrefs(editor);
                            addRemindPrefs(editor);
                        }
                    } catch (Exception ex) {
                        if (editor != null) {
                            addDontShowPref(editor);
                        }
                    } finally {
                        dialog.dismiss();
                    }
                }
            });
            final Button nothanks = (Button) promodailog.findViewById(R.id.promo_nothanksbtn);
            nothanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // "No thanks" turns the promotion off for good.
                        if (editor != null) {
                            addDontShowPref(editor);
                        }
                    } catch (Exception ex) {
                        if (editor != null) {
                            addDontShowPref(editor);
                        }
                    } finally {
                        dialog.dismiss();
                    }

                }
            });
            dialog.setContentView(promodailog);
            dialog.show();
            return true;
        } catch (Exception ex) {
            RattleUtility.logErrorMsg("showDialog", TAG, ex);
            return false;
        }
    }

    private static boolean isPackageExists(String targetPackage, Context myPackageContext) {
        try {
            // Only the return or exception of this lookup matters; the ApplicationInfo it yields
            // is discarded.
            myPackageContext.getPackageManager().getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
            RattleUtility.logMsg(targetPackage+" exists", TAG);
        } catch (PackageManager.NameNotFoundException e) {
            RattleUtility.logMsg(targetPackage+"does not exists", TAG);
            return false;
        } catch (Exception ex) {

        }
        // Reached when the lookup succeeds and also after any exception other than
        // NameNotFoundException, so only not-found gives false.
        return true;
    }

}

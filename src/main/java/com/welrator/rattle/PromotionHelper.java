/*
 * Decides on each launcher start whether to show a dialog promoting another app, and shows it when
 * due. showKPPromoDialog reads counters and timestamps from the default SharedPreferences and
 * moves through a first-launch phase or, after "Remind me later", a remind phase. It calls
 * showDialog once that phase needs both a launch count and an elapsed time and both are met. The
 * same Editor goes to the dialog's button listeners, which record the choice through the add/clear
 * helpers, each of which commits. A stored don't-show flag stops every later prompt.
 */
package com.welrator.rattle;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

public class PromotionHelper {

	private static final String TAG = "PromotionHelper";

	/**
	 * Keys carry a promo_ prefix so they stay apart from RatingHelper's keys in the same default
	 * SharedPreferences file.
	 */
	private static final String COUNT_APPLAUNCH = "promo_app_launch_count";

	private static final String DATE_FIRSTLAUNCH = "promo_app_first_launch";

	private static final String COUNT_REMINDLAUNCH = "promo_remind_launch_count";

	private static final String DATE_REMINDSTART = "promo_remind_start_date";

	private static final String PROMO_CLICKED_TRY = "promo_clickedtry";

	private static final String PROMO_REMIND = "promo_remindlater";

	private static final String PROMO_DONTSHOW = "promo_dontshowagain";

	/**
	 * Checked for installation and also used to build the store URI.
	 */
	private static final String KIDSPLACE_PACKAGE = "com.kiddoware.kidsplace";

	/**
	 * First prompt needs 12 counted launches and 1 day since the first counted launch;
	 * 1*24*60*60*1000 = 86,400,000 ms, computed in int, which fits.
	 */
	private static final int DAYS_FIRSTPROMPT = 1;

	private static final int LAUNCHES_FIRSTPROMPT = 12;

	/**
	 * Remind prompt needs 12 remind-phase launches and 1 day since the remind start.
	 */
	private static final int DAYS_REMINDPROMPT = 1;

	private static final int LAUNCHES_REMIND = 12;

	/**
	 * Set in showDialog and read later when the try button is clicked; being static, the last
	 * dialog built decides it.
	 */
	private static String appURI;

	/**
	 * Resets the first-launch phase so counting restarts from 0 on the next call.
	 */
	private static void clearFirstLaunchPrefs(Editor editor) {
		editor.remove(COUNT_APPLAUNCH);
		editor.remove(DATE_FIRSTLAUNCH);
		editor.commit();
	}

	private static void clearRemindPrefs(Editor editor) {
		editor.remove(PROMO_REMIND);
		editor.remove(COUNT_REMINDLAUNCH);
		editor.remove(DATE_REMINDSTART);
		editor.commit();
	}

	/**
	 * Removes no keys; it only flushes pending edits.
	 */
	private static void clearRatedPrefs(Editor editor) {
		editor.commit();
	}

	private static void addRemindPrefs(Editor editor) {
		editor.putBoolean(PROMO_REMIND, true);
		editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
		editor.commit();
	}

	private static void addRatedPrefs(Editor editor) {
		editor.putBoolean(PROMO_CLICKED_TRY, true);
		editor.putBoolean(PROMO_DONTSHOW, true);
		editor.commit();
	}

	/**
	 * Opt-out: drops remind state and sets the flag that makes showKPPromoDialog return false at
	 * once on every later call.
	 */
	private static void addDontShowPref(Editor editor) {
		clearRemindPrefs(editor);
		clearRatedPrefs(editor);
		editor.putBoolean(PROMO_DONTSHOW, true);
		editor.commit();
	}

	/**
	 * Call this API when the launcher activity is launched.<br>
	 * It is recommended to call this method from the onCreate() method of your
	 * main Launcher Activity
	 * 
	 * @param mContext
	 *      The context to use. Usually your current activity or application context.
	 * @return true if the prompt is showen else false
	 */
	public static boolean showKPPromoDialog(final Context mContext) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

			// One editor collects this call's count updates and is handed to showDialog, so the
			// buttons commit through it too.
			final Editor editor = prefs.edit();

			boolean dontshowagain = prefs.getBoolean(PROMO_DONTSHOW, false);

			if (dontshowagain) {
				return false;
			}

			// An installed promoted package switches the promotion off for good, so later calls
			// stop at the flag check above.
			if (isPackageExists(KIDSPLACE_PACKAGE, mContext)) {
				addDontShowPref(editor);
				return false;
			}

			long launch_count = prefs.getLong(COUNT_APPLAUNCH, 0);
			long remind_count = prefs.getLong(COUNT_REMINDLAUNCH, 0);
			long date_firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
			long date_remindStart = prefs.getLong(DATE_REMINDSTART, 0);

			boolean remindlater = prefs.getBoolean(PROMO_REMIND, false);

			// Remind phase, entered only after "Remind me later"; its launches are counted apart
			// from the first-launch count.
			if (remindlater) {
				remind_count++;
				editor.putLong(COUNT_REMINDLAUNCH, remind_count);

				// addRemindPrefs already stores a start time, so 0 here means that key is missing
				// and this launch becomes the start.
				if (date_remindStart == 0) {
					date_remindStart = System.currentTimeMillis();
					editor.putLong(DATE_REMINDSTART, date_remindStart);
				}

				// Wait for LAUNCHES_REMIND times launch and DAYS_REMINDPROMPT
				// days before prompting again
				if (remind_count >= LAUNCHES_REMIND) {

					// With the remind start at T, the 12th remind launch shows the dialog only if
					// now >= T + 86,400,000; otherwise the count keeps rising and each later
					// launch rechecks.
					if (System.currentTimeMillis() >= date_remindStart + (DAYS_REMINDPROMPT * 24 * 60 * 60 * 1000)) {
						// Clearing remind state first means a dialog closed without a button sends
						// the next call back to the first-launch phase.
						clearRemindPrefs(editor);
						return showDialog(mContext, editor);
					}
				}
				// This branch returns early, so it must commit its own count update.
				editor.commit();
				return false;

			} else {
				//First app launch
				launch_count++;
				editor.putLong(COUNT_APPLAUNCH, launch_count);

				if (date_firstLaunch == 0) {
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong(DATE_FIRSTLAUNCH, date_firstLaunch);
				}

				// Wait for LAUNCHES_FIRSTPROMPT times launch and
				// DAYS_FIRSTPROMPT
				// days before prompting again
				if (launch_count >= LAUNCHES_FIRSTPROMPT) {

					// With the first launch at T, the 12th call prompts only if now >= T +
					// 86,400,000; a 12th launch within the first day falls through and later calls
					// recheck.
					if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_FIRSTPROMPT * 24 * 60 * 60 * 1000)) {
						// Removing the count and date just written restarts the first-launch cycle
						// for the next call.
						clearFirstLaunchPrefs(editor);
						return showDialog(mContext, editor);
					}
				}
			}

			editor.commit();
		} catch (Exception e) {
		}

		// Any exception above is swallowed, so failures read as no prompt shown.
		return false;
	}

	private static boolean showDialog(final Context mContext, final Editor editor) {
		try {
			// Defaults to a market URI with a referrer query; RattleUtility.APP_MARKET can swap in
			// another store's URI.
			appURI = "market://details?id=" + KIDSPLACE_PACKAGE
					+ "&referrer=utm_source%3Drattle_app%26utm_medium%3Dandroid_app%26utm_term%3Dpromo_helper%26utm_campaign%3Dpromo_helper";
			if (RattleUtility.APP_MARKET.equals("amazon_market")) {
				appURI = "http://www.amazon.com/gp/mas/dl/android?p=" + KIDSPLACE_PACKAGE;
			}
			if (RattleUtility.APP_MARKET.equals("samsung_market")) {
				appURI = "samsungapps://ProductDetail/" + KIDSPLACE_PACKAGE;
			}

			final Dialog dialog = new Dialog(mContext);
			dialog.setTitle(R.string.promoDialogTitle);

			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout) li.inflate(R.layout.promo_dialog, null, false);

			Button btnTry = (Button) ll.findViewById(R.id.promo_trybtn);

			btnTry.setText("Try Kids Place");

			btnTry.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (editor != null) {
							clearFirstLaunchPrefs(editor);
							clearRemindPrefs(editor);
							// addRatedPrefs sets don't-show, so choosing to try ends the promotion
							// even if the store page never opens.
							addRatedPrefs(editor);
							// If this throws, the catch applies addDontShowPref, so a failed
							// launch also ends the promotion.
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURI)));
						}
					} catch (Exception e) {
						if (editor != null)
							addDontShowPref(editor);
					} finally {
						// In finally, the dialog closes whether or not recording the choice
						// failed.
						dialog.dismiss();
					}
				}
			});

			Button btnRemindMe = (Button) ll.findViewById(R.id.promo_remindbtn);
			btnRemindMe.setText("Remind me later");
			btnRemindMe.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (editor != null) {
							clearFirstLaunchPrefs(editor);
							clearRemindPrefs(editor);
							// Starts the remind phase, stamping the current time as its start.
							addRemindPrefs(editor);
						}
					} catch (Exception e) {
						if (editor != null)
							addDontShowPref(editor);
					} finally {
						dialog.dismiss();
					}
				}
			});

			// Unlike the other two buttons, this one keeps its label from the layout.
			Button btnNoThanks = (Button) ll.findViewById(R.id.promo_nothanksbtn);
			btnNoThanks.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// "No thanks" turns the promotion off for good.
						if (editor != null)
							addDontShowPref(editor);
					} catch (Exception e) {
						if (editor != null)
							addDontShowPref(editor);
					} finally {
						dialog.dismiss();
					}
				}
			});

			dialog.setContentView(ll);
			dialog.show();
			// Tells the caller, and through it showPromoDialog, that a dialog is showing.
			return true;

		} catch (Exception e) {
			// Building failures are logged and reported as not shown; the caller has already
			// cleared the phase's counters.
			RattleUtility.logErrorMsg("showDialog", TAG, e);
			return false;
		}
	}

	

	/**
	 * Looks up the package's ApplicationInfo; NameNotFoundException means it is not installed.
	 */
	private static boolean isPackageExists(String targetPackage, Context mContext) {
		try {
			mContext.getPackageManager().getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
			RattleUtility.logMsg(targetPackage + " exists", TAG);
			return true;
		} catch (NameNotFoundException e) {
			RattleUtility.logMsg(targetPackage + "does not exists", TAG);
			return false;
		} catch (Exception e) {
		}
		// Any other exception reaches here and counts as installed, which makes showKPPromoDialog
		// turn the promotion off.
		return true;
	}

	/**
	 * Tries the promotions in turn (Kids Place, Baby Touch Toy, Letters, Lullaby) and stops at the
	 * first that shows; returns whether one was shown.
	 */
	public static boolean showPromoDialog(final Context mContext) {
		// Because || short-circuits, later helpers are not called on a launch where an earlier one
		// shows its dialog.
		return showKPPromoDialog(mContext) || BabyTouchToyPromotionHelper.showPromoDialog(mContext)
				|| LettersPromotionHelper.showPromoDialog(mContext)
				|| LullabyPromotionHelper.showPromoDialog(mContext);
	}
}

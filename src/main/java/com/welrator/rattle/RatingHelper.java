/*
 * Asks the user to rate this app once it has been used enough, using the same launch-count and
 * elapsed-time scheme as PromotionHelper but with its own keys and longer thresholds.
 * showRatingDialog updates counters in the default SharedPreferences and calls showRateDialog when
 * the current phase's threshold is met. The button listeners then record rate, remind or decline
 * through that same Editor. Rating or declining sets a don't-show flag that stops all later
 * checks, while remind starts a separate counted phase.
 */
package com.welrator.rattle;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatingHelper {
	private static final String TAG = "RatingHelper";

	private static final String COUNT_APPLAUNCH = "app_launch_count";

	private static final String DATE_FIRSTLAUNCH = "app_first_launch";

	private static final String COUNT_REMINDLAUNCH = "remind_launch_count";

	private static final String DATE_REMINDSTART = "remind_start_date";

	private static final String COUNT_RATEDLAUNCH = "rated_launch_count";

	private static final String DATE_RATEDSTART = "rated_start_date";

	private static final String RATE_CLICKEDRATE = "rate_clickedrated";

	private static final String RATE_REMIND = "rate_remindlater";

	private static final String RATE_DONTSHOW = "rate_dontshowagain";

	/**
	 * First prompt needs 20 launches and 7 days, i.e. 7*24*60*60*1000 = 604,800,000 ms.
	 */
	private static final int DAYS_FIRSTPROMPT = 7;

	private static final int LAUNCHES_FIRSTPROMPT = 20;

	/**
	 * Remind prompt needs 30 remind launches and 10 days = 864,000,000 ms, still inside int range
	 * because the product is computed as int.
	 */
	private static final int DAYS_REMINDPROMPT = 10;

	private static final int LAUNCHES_REMIND = 30;

	/**
	 * Set in showRateDialog and read when the rate button is clicked.
	 */
	private static String appURI;

	private static void clearFirstLaunchPrefs(Editor editor) {
		editor.remove(COUNT_APPLAUNCH);
		editor.remove(DATE_FIRSTLAUNCH);
		editor.commit();
	}

	private static void clearRemindPrefs(Editor editor) {
		editor.remove(RATE_REMIND);
		editor.remove(COUNT_REMINDLAUNCH);
		editor.remove(DATE_REMINDSTART);
		editor.commit();
	}

	/**
	 * Removes the rated-phase keys; used by addDontShowPref.
	 */
	private static void clearRatedPrefs(Editor editor) {
		editor.remove(COUNT_RATEDLAUNCH);
		editor.remove(DATE_RATEDSTART);
		editor.commit();
	}

	private static void addRemindPrefs(Editor editor) {
		editor.putBoolean(RATE_REMIND, true);
		editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Stores the rating time and sets don't-show, so showRatingDialog stops at its first check
	 * from then on.
	 */
	private static void addRatedPrefs(Editor editor) {
		editor.putBoolean(RATE_CLICKEDRATE, true);
		editor.putLong(DATE_RATEDSTART, System.currentTimeMillis());
		editor.putBoolean(RATE_DONTSHOW, true);
		editor.commit();
	}

	private static void addDontShowPref(Editor editor) {
		clearRemindPrefs(editor);
		clearRatedPrefs(editor);
		editor.putBoolean(RATE_DONTSHOW, true);
		editor.commit();
	}

	/**
	 * 
	 * 
	 * Call this API when the launcher activity is launched.<br>
	 * It is recommended to call this method from the onCreate() method of your main Launcher Activity
	 * 
	 * @param mContext
	 *      The context to use. Usually your current activity or application context.
	 * @return true if the prompt is showen else false
	 */
	public static boolean showRatingDialog(final Context mContext) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

			// No method here removes this flag, so once set the dialog never returns.
			boolean dontshowagain = prefs.getBoolean(RATE_DONTSHOW, false);

			if (dontshowagain) {
				return false;
			}

			long launch_count = prefs.getLong(COUNT_APPLAUNCH, 0);
			long remind_count = prefs.getLong(COUNT_REMINDLAUNCH, 0);
			long date_firstLaunch = prefs.getLong(DATE_FIRSTLAUNCH, 0);
			long date_remindStart = prefs.getLong(DATE_REMINDSTART, 0);

			final Editor editor = prefs.edit();

			boolean remindlater = prefs.getBoolean(RATE_REMIND, false);

			// Remind phase, after "Remind me later"; its launches are counted apart from the
			// first-launch count.
			if (remindlater) {
				remind_count++;
				editor.putLong(COUNT_REMINDLAUNCH, remind_count);

				// First start of remind mode
				if (date_remindStart == 0) {
					date_remindStart = System.currentTimeMillis();
					editor.putLong(DATE_REMINDSTART, date_remindStart);
				}

				// Wait for LAUNCHES_REMIND times launch and DAYS_REMINDPROMPT days before prompting again
				if (remind_count >= LAUNCHES_REMIND) {

					// With remind start T, the 30th remind launch prompts only if now >= T +
					// 864,000,000; otherwise counting continues and each later launch rechecks.
					if (System.currentTimeMillis() >= date_remindStart + (DAYS_REMINDPROMPT * 24 * 60 * 60 * 1000)) {
						// Clearing remind state first means a dialog closed without a button sends
						// the next launch back to the first-launch phase.
						clearRemindPrefs(editor);
						return showRateDialog(mContext, editor);
					}
				}
				// Needed because this branch returns before the shared commit at the end.
				editor.commit();
				return false;
			}
			else {
				//First app launch
				launch_count++;
				editor.putLong(COUNT_APPLAUNCH, launch_count);

				if (date_firstLaunch == 0) {
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong(DATE_FIRSTLAUNCH, date_firstLaunch);
				}

				// Wait for at least the number of launches and the number of days used
				// until prompting again to rate the app
				if (launch_count >= LAUNCHES_FIRSTPROMPT) {

					// With the first launch at T, the 20th call prompts only if now >= T +
					// 604,800,000; on day 3 calls keep counting past 20 until day 7.
					if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_FIRSTPROMPT * 24 * 60 * 60 * 1000)) {
						// Removes the count and date just written so the first-launch cycle
						// restarts on the next call.
						clearFirstLaunchPrefs(editor);
						return showRateDialog(mContext, editor);
					}

				}

			}

			editor.commit();
		} catch (Exception e) {
		}

		// Swallowed exceptions end here and read as not shown.
		return false;
	}

	private static boolean showRateDialog(final Context mContext, final Editor editor) {
		try {

			// Each store URI points at this app's own package; RattleUtility.APP_MARKET picks one,
			// defaulting to the market URI.
			String marketUri = "market://details?id=" + mContext.getPackageName();
			String amazonUri = "http://www.amazon.com/gp/mas/dl/android?p=" + mContext.getPackageName();
			String samsungUri = "samsungapps://ProductDetail/" + mContext.getPackageName();

			appURI = marketUri;
			if (RattleUtility.APP_MARKET.equals("amazon_market"))
				appURI = amazonUri;
			else if(RattleUtility.APP_MARKET.equals("samsung_market"))
				appURI = samsungUri;

			final Dialog dialog = new Dialog(mContext);
			dialog.setTitle(R.string.rateDialogTitle);

			String appName = mContext.getString(R.string.app_name);
			
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout) li.inflate(R.layout.apprate_dialog, null, false);
			
			TextView ratingDesc = (TextView) ll.findViewById(R.id.rating_description);
			ratingDesc
					.setText("If you enjoy using "+appName+", we would appreciate if you can rate/review the app. Thank you for your support!");
			
			Button btnRateIt = (Button) ll.findViewById(R.id.rating_ratebtn);
			btnRateIt.setText("Rate " + appName);
			btnRateIt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (editor != null) {
							clearFirstLaunchPrefs(editor);
							clearRemindPrefs(editor);
							// Commits don't-show before opening the store, so it persists even if
							// startActivity throws.
							addRatedPrefs(editor);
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
			Button btnRemindMe = (Button) ll.findViewById(R.id.rating_remindbtn);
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
			Button btnNoThanks = (Button) ll.findViewById(R.id.rating_nothanksbtn);
			btnNoThanks.setText("No thanks");
			btnNoThanks.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (editor != null) {
							// Declining is permanent: remind and rated keys go and don't-show is
							// set.
							addDontShowPref(editor);
						}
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
			// Tells showRatingDialog, and its caller, that the prompt is showing.
			return true;

		} catch (Exception e) {
			// Building failures are logged and reported as not shown; the phase counters were
			// already cleared.
			RattleUtility.logErrorMsg("showRateDialog", TAG, e);
			return false;
		}
	}
}

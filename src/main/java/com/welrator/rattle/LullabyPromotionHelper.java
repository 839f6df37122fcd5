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

/**
 * Decides on each call whether to show a cross-promotion dialog, using launch counts and elapsed
 * days kept in default SharedPreferences.
 */
public class LullabyPromotionHelper {
	
	private static final String TAG = "LullabyPromotionHelper"; 
	/**
	 * With 0 days, the first prompt depends only on reaching 8 launches.
	 */
	private static final int DAYS_FIRSTPROMPT = 0;
	private static final int DAYS_REMINDPROMPT = 1;
	private static final int LAUNCHES_FIRSTPROMPT = 8;
	private static final int LAUNCHES_REMIND = 8;

	private static final String LULLABY_PACKAGE = "com.kiddoware.lullaby";

	// App Launch Prefs
	private static final String COUNT_APPLAUNCH = "mb_lullaby_promo_app_launch_count";
	private static final String DATE_FIRSTLAUNCH = "mb_lullaby_promo_app_first_launch";

	// Remind Later Prefs
	private static final String PROMO_REMIND = "mb_lullaby_promo_remindlater";
	private static final String COUNT_REMINDLAUNCH = "mb_lullaby_promo_remind_launch_count";
	private static final String DATE_REMINDSTART = "mb_lullaby_promo_remind_start_date";

	// tried or don't show again prefs
	private static final String PROMO_CLICKED_TRY = "mb_lullaby_promo_clickedtry";
	private static final String PROMO_DONTSHOW = "mb_lullaby_promo_dontshowagain";

	
	/**
	 * Held statically so the install click listener reads the URI chosen when the dialog was
	 * built.
	 */
	private static String appURI;
	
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
	 * Only commits. No keys are removed.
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
	
	private static void addDontShowPref(SharedPreferences.Editor editor) {
		clearRemindPrefs(editor);
		clearRatedPrefs(editor);
		editor.putBoolean(PROMO_DONTSHOW, true);
		editor.commit();
	}

	/**
	 * Errors other than "not found" are swallowed and reported as installed. That suppresses the
	 * promotion permanently, because the caller then sets don't-show.
	 */
	private static boolean isPackageExists(String targetPackage,
			Context mContext) {
		try {
			mContext.getPackageManager().getApplicationInfo(
					targetPackage, PackageManager.GET_META_DATA);
			RattleUtility.logMsg(targetPackage+" exists", TAG);
		} catch (PackageManager.NameNotFoundException e) {
			RattleUtility.logMsg(targetPackage+"does not exists", TAG);
			return false;
		} catch (Exception ex){
			;
		}
		return true;
	}
	
	//pass a context, and this will return boolean to say whether a promo dialog was shown or not
	public static boolean showPromoDialog(Context mContext) {
		RattleUtility.logMsg("showPromoDialog", TAG);
		SharedPreferences.Editor editor;
		try {
			SharedPreferences launchPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			editor = launchPreferences.edit();

			// Check to see if they've already clicked 'Don't show again'
			boolean hasDontShow = launchPreferences
					.getBoolean(PROMO_DONTSHOW, false);
			// Don't-show is final: once set, no counter is read or updated again.
			if (hasDontShow) {
				RattleUtility.logMsg("dontShow::" + hasDontShow, TAG);
				return false;
			}

			// If the promoted package is already installed, the dialog is never shown again.
			if (isPackageExists(LULLABY_PACKAGE, mContext)) {
				RattleUtility.logMsg("isPackageExists::TRUE", TAG);
				LullabyPromotionHelper.addDontShowPref(editor);
				return false;
			}

			long launch_count = launchPreferences
					.getLong(COUNT_APPLAUNCH, 0);
			long remind_count = launchPreferences.getLong(
					COUNT_REMINDLAUNCH, 0);
			long date_firstLaunch = launchPreferences.getLong(DATE_FIRSTLAUNCH,
					0);
			long date_remindStart = launchPreferences.getLong(
					DATE_REMINDSTART, 0);

			// Have we clicked remind later? If yes, do the checks for when
			// to show again. If no,
			// are we over the first check.
			boolean remindLater = launchPreferences.getBoolean(
					PROMO_REMIND, false);

			// Remind mode has its own counter and start date. The first-launch counters are left
			// untouched while it is active.
			if (remindLater) {
				RattleUtility.logMsg("remindLater", TAG);
				// Add one to this check
				remind_count++;

				// increment the reminder launch count
				editor.putLong(COUNT_REMINDLAUNCH, remind_count);

				// Was the start_date of the reminder not set?
				// If it is not set, set it.
				if (date_remindStart == 0) {
					// Zero means unset. Reminder delays are measured from the first launch seen
					// after "remind later".
					date_remindStart = System.currentTimeMillis();
					editor.putLong(DATE_REMINDSTART, date_remindStart);
				}

				// Are we at LAUNCHES_REMIND app-remindLater loads?
				if (remind_count >= LAUNCHES_REMIND) {
					RattleUtility.logMsg("launches >= LAUNCHES_REMIND", TAG);

					// Is the current time at least DAYS_REMINDPROMPT days from the
					// start_date?
					if (System.currentTimeMillis() >= (date_remindStart
							+ ((long) 24 * 60 * 60 * 1000 * DAYS_REMINDPROMPT))) {

						// all checks pass!
						clearRemindPrefs(editor);

						// Show the dialog
						RattleUtility.logMsg("launches >= LAUNCHES_REMIND::check pass", TAG);
						// The remind keys were cleared first, so the next call falls back to the
						// first-launch counters, which the remind button had already reset.
						return showDialog(mContext, editor);
					}
					
					// save the reminder launch count
					editor.commit();
					return false;
				}
				
				// save the reminder launch count
				editor.commit();
				return false;
			}

			// Increment this
			launch_count++;

			// increment the app launch count
			editor.putLong(COUNT_APPLAUNCH, launch_count);

			// Is the first launch date not set yet? If so, set it now.
			if (date_firstLaunch == 0) {
				RattleUtility.logMsg("appFirstLaunchDate == 0", TAG);
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong(DATE_FIRSTLAUNCH, date_firstLaunch);
			}

			// Are we at LAUNCHES_FIRSTPROMPT app launches?
			if (launch_count >= LAUNCHES_FIRSTPROMPT) {
				RattleUtility.logMsg("launches >= LAUNCHES_FIRSTPROMPT", TAG);
				// Is the current time at least DAYS_FIRSTPROMPT days from the
				// first launch?
				if (System.currentTimeMillis() >= (date_firstLaunch + ((long) 24 * 60 * 60 * 1000 * DAYS_FIRSTPROMPT))) {
					// Counters restart at zero after a prompt, so without a button choice the
					// dialog comes back after another 8 launches.
					clearFirstLaunchPrefs(editor);
					RattleUtility.logMsg("launches >= LAUNCHES_FIRSTPROMPT::check pass", TAG);
					// Returns true only when showDialog could build and show the dialog.
					return showDialog(mContext, editor);
				} else {
					editor.commit();
					return false;
				}
			} else {
				// Not enough launches yet, so we don't need to show it.
				editor.commit();
				return false;
			}

		} catch (Exception ex) {
			RattleUtility.logErrorMsg("showPromoDialog", TAG, ex);
		}
		// Reached only on an exception. The edits already queued are not committed.
		return false;
	}


	private static boolean showDialog(final Context mContext, final SharedPreferences.Editor editor){
		try{		
			appURI = "market://details?id=com.kiddoware.lullaby&referrer=utm_source%3Drattle_app%26utm_medium%3Dandroid_app%26utm_term%3Dlullaby_promotion%26utm_campaign%3Dlullaby_promotion";
			// The store URI depends on RattleUtility.APP_MARKET. Any other value keeps the default
			// market URI.
			if (RattleUtility.APP_MARKET.equals("amazon_market")) {
				appURI = "http://www.amazon.com/gp/mas/dl/android?p=com.kiddoware.lullaby";
			} else if (RattleUtility.APP_MARKET.equals("samsung_market")) {
				appURI = "samsungapps://ProductDetail/com.kiddoware.lullaby";
			}
			final Dialog dialog = new Dialog(mContext);
			dialog.setTitle(R.string.promoLullabyDialogTitle);
			
		    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.promo_dialog, null, false);

			TextView dialogText = (TextView) layout.findViewById(R.id.promo_description);
			dialogText.setText(R.string.promoLullaby_text);
		    ((ImageView) layout.findViewById(R.id.imagePromo)).setImageResource(R.drawable.lullaby);
			
		    
			Button btnTry = (Button) layout.findViewById(R.id.promo_trybtn);		    
			btnTry.setText("Install It!!");
			btnTry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (editor != null) {
							clearFirstLaunchPrefs(editor);
							clearRemindPrefs(editor);
							addRatedPrefs(editor);
							// Prefs are committed before the store is opened. If the store cannot
							// be opened, the catch marks don't-show so the prompt does not return.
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
			
			Button btnRemind = (Button) layout.findViewById(R.id.promo_remindbtn);
			btnRemind.setText("Remind me later");
			// Reminder start time is set now, and the reminder launch count begins from zero.
			btnRemind.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
	
						if (editor != null) {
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
			
		      Button btnNoThanks = (Button) layout.findViewById(R.id.promo_nothanksbtn);
		      btnNoThanks.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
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
		    dialog.setContentView(layout);
			dialog.show();
			return true;
		}catch(Exception ex){
			RattleUtility.logErrorMsg("showDialog", TAG, ex);
			return false;
		}
	}
}

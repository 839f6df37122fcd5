/*
 * Decides on each launch whether to show a dialog promoting another app, and shows it when due.
 * showPromoDialog reads counters and timestamps from the default shared preferences and exits
 * early if the promotion is switched off or the target package is installed. Otherwise it counts
 * launches in one of two modes, first-launch or remind-later, and calls showDialog once enough
 * launches and time have passed. The single Editor created in showPromoDialog is handed to the
 * dialog's button listeners, which later rewrite the same keys through the small add and clear
 * helpers, each of which commits.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BabyTouchToyPromotionHelper 
{
	
	/**
	 * Log tag passed to every RattleUtility log call in this class.
	 */
	private final static String TAG = "BabyTouchPromotionHelper";

	//Number of Days after which the prompt should be shown.
	private final static int DAYS_FIRSTPROMPT = 0;
	/**
	 * Days counted from the remind start date; 1 day is 1000*60*60*24 = 86,400,000 ms added to
	 * that date before a remind-mode dialog may show.
	 */
	private final static int DAYS_REMINDPROMPT = 1;
	
	//Number of Launches after which the prompt should be shown.
	private final static int LAUNCHES_FIRSTPROMPT = 4;
	/**
	 * Both launch thresholds are compared with >=, so the dialog becomes due on the fourth counted
	 * launch in each mode.
	 */
	private final static int LAUNCHES_REMIND = 4;

	/**
	 * Keys in the default shared preferences; the remind-later flag chooses which launch counter
	 * and start date showPromoDialog uses.
	 */
	private static final String COUNT_APPLAUNCH = "mb_babytouchtoy_promo_app_launch_count";
	private static final String COUNT_REMINDLAUNCH = "mb_babytouchtoy_promo_remind_launch_count";
	private static final String DATE_FIRSTLAUNCH = "mb_babytouchtoy_promo_app_first_launch";
	private static final String DATE_REMINDSTART = "mb_babytouchtoy_promo_remind_start_date";
	private static final String PROMO_CLICKED_TRY = "mb_babytouchtoy_promo_clickedtry";
	private static final String PROMO_REMIND = "mb_babytouchtoy_promo_remindlater";
	private static final String PROMO_DONTSHOW = "mb_babytouchtoy_promo_dontshowagain";
	/**
	 * Static and set inside showDialog; the Install button's listener reads it only when clicked,
	 * so it uses whatever value was set last.
	 */
	private static String appURI;
	private final static String BABY_TOY_PACKAGE = "com.kiddoware.babytoy";
	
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

	private static void clearRatedPrefs(Editor editor) {

		// Writes nothing itself; it only commits whatever changes are already pending on the
		// editor.
		editor.commit();
	}

	
	private static void addRemindPrefs(Editor editor) {  

		editor.putBoolean(PROMO_REMIND, true);
		// Records when remind mode began, so the one-day wait runs from the moment "Remind me
		// later" was pressed.
		editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
		editor.commit();
	}
	
	private static void addRatedPrefs(Editor editor) {  
		
		editor.putBoolean(PROMO_CLICKED_TRY, true);
		// Setting the don't-show flag here means showPromoDialog returns false on every later
		// launch once Install is pressed.
		editor.putBoolean(PROMO_DONTSHOW, true);
		editor.commit();
	}

	private static void addDontShowPref(Editor editor) {
		
		// Drops the remind-mode keys first, then sets the flag, so the promotion is off whichever
		// mode it was in.
		clearRemindPrefs(editor);
		clearRatedPrefs(editor);
		
		editor.putBoolean(PROMO_DONTSHOW, true);
		editor.commit();
		
	}

	/*Shall return a boolean value whether the dialog was shown or not. 
	* */
	public static boolean showPromoDialog(final Context mContext)
	{		
		RattleUtility.logMsg("showPromoDialog", TAG);
		
		try
		{
			// Get shared preferences to determine how often the dialog has been loaded
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			final SharedPreferences.Editor editor = pref.edit();
			final boolean dontShow = pref.getBoolean(PROMO_DONTSHOW, false);

			if(dontShow)
			{
				RattleUtility.logMsg("dontShow::" + dontShow, TAG);
				return false;
			}
			
			// Per isPackageExists, any failure other than "not found" also counts as installed,
			// which turns the promotion off below.
			final boolean isAppInstalled = isPackageExists(BABY_TOY_PACKAGE, mContext);
			
			if(isAppInstalled)
			{
				RattleUtility.logMsg("isPackageExists::TRUE", TAG);
				addDontShowPref(editor);
				return false;
			}
			
			long launchCount = pref.getLong(COUNT_APPLAUNCH, 0);
			long launchCountRemind = pref.getLong(COUNT_REMINDLAUNCH, 0);
			long appFirstLaunchDate = pref.getLong(DATE_FIRSTLAUNCH, 0);
			long appRemindStartDate = pref.getLong(DATE_REMINDSTART, 0);
			boolean remindLaterPref = pref.getBoolean(PROMO_REMIND, false);
		
			boolean showDialog = false;
			// Remind mode counts launches separately from the first-launch counter, which is left
			// as it is.
			if (remindLaterPref)
			{
				RattleUtility.logMsg("remindLater", TAG);
				// Get Number of Launches and increment it
				launchCountRemind++;
				editor.putLong(COUNT_REMINDLAUNCH, launchCountRemind);
				
				if (appRemindStartDate == 0) 
				{
					appRemindStartDate = System.currentTimeMillis();
					editor.putLong(DATE_REMINDSTART, appRemindStartDate);
				}
				
				
				
				// Example: after "Remind me later" at time T, the 4th launch shows the dialog only
				// if it comes at or after T + 86,400,000 ms; otherwise each later launch checks
				// again, since the count keeps rising.
				if (launchCountRemind >= LAUNCHES_REMIND) 
				{
					RattleUtility.logMsg("launches >= LAUNCHES_REMIND", TAG);
					if (System.currentTimeMillis() >= appRemindStartDate + (1000L * 60L * 60L * 24L * DAYS_REMINDPROMPT) )
					{
						clearRemindPrefs(editor);
						RattleUtility.logMsg("launches >= LAUNCHES_REMIND::check pass", TAG);
						showDialog = true;
					} 
					else 
					{
						// Each branch that does not show the dialog commits here so that the
						// incremented counter and any new start date are stored.
						editor.commit();
					}
				} 
				else 
				{
					editor.commit();
				}

			} 
			else 
			{
				// Increment App Launch by 1
				launchCount++;
				editor.putLong(COUNT_APPLAUNCH, launchCount);
				
				if (appFirstLaunchDate == 0)
				{
					RattleUtility.logMsg("appFirstLaunchDate == 0", TAG);
					appFirstLaunchDate = System.currentTimeMillis();
					editor.putLong(DATE_FIRSTLAUNCH, appFirstLaunchDate);
				}

				if (launchCount >= LAUNCHES_FIRSTPROMPT) 
				{
					RattleUtility.logMsg("launches >= LAUNCHES_FIRSTPROMPT", TAG);

					// With DAYS_FIRSTPROMPT at 0 the offset is 0 ms, so this test passes unless
					// the clock is earlier than the recorded first launch.
					if (System.currentTimeMillis() >= appFirstLaunchDate + (1000L * 60L * 60L * 24L * DAYS_FIRSTPROMPT) )
					{
						clearFirstLaunchPrefs(editor);
						showDialog = true;
						RattleUtility.logMsg("launches >= LAUNCHES_FIRSTPROMPT::check pass", TAG);
					}
					else
					{
						editor.commit();
					}
				}
				else
				{
					editor.commit();
				}
			}

			if (showDialog) 
			{
				// Returns true only when showDialog could build and show the dialog.
				return showDialog(mContext, editor);
			}
		}
		catch(Exception e)
		{
			RattleUtility.logErrorMsg("showPromoDialog", TAG, e);
			return false;
		}
		
		return false;
	}

	private static boolean showDialog(final Context mContext, final Editor editor) 
	{
		try
		{
			appURI = "market://details?id=com.kiddoware.babytoy&referrer=utm_source%3Drattle_app%26utm_medium%3Dandroid_app%26utm_term%3Dbabytoy_promotion%26utm_campaign%3Dbabytoy_promotion";
			
			// The default store link is replaced when APP_MARKET names one of the two other
			// markets checked here.
			if(RattleUtility.APP_MARKET.equals("amazon_market"))
			{
				appURI = "http://www.amazon.com/gp/mas/dl/android?p=com.kiddoware.babytoy";
			}
			else if(RattleUtility.APP_MARKET.equals("samsung_market"))
			{
				appURI = "samsungapps://ProductDetail/com.kiddoware.babytoy";
			}
			
			final Dialog dialog = new Dialog(mContext);
			dialog.setTitle(R.string.promoBabyToyDialogTitle);

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent; dialog.setContentView attaches it later.
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.promo_dialog, null, false);

			TextView descript = (TextView)layout.findViewById(R.id.promo_description);
			descript.setText(R.string.promoBabyToy_text);

			ImageView stars = (ImageView)layout.findViewById(R.id.imagePromo);
			stars.setImageResource(R.drawable.baby_toy);

			Button tryButton = (Button)layout.findViewById(R.id.promo_trybtn);
			
			tryButton.setText("Install It!!");

			tryButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					try
					{
						// A null editor skips both the preference updates and the store launch,
						// but the dialog is still dismissed in finally.
						if (editor != null) 
						{
							clearFirstLaunchPrefs(editor);
							clearRemindPrefs(editor);
							addRatedPrefs(editor);
	
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURI));                                         
							// If no activity can handle the link, the exception is caught below
							// and the promotion is turned off.
							mContext.startActivity(intent);
						}
					}
					catch(Exception e)
					{
						if(editor != null)
							addDontShowPref(editor);
					}
					finally
					{
						dialog.dismiss();
					}
				}
			});

			Button remindButton = (Button)layout.findViewById(R.id.promo_remindbtn);
			remindButton.setText("Remind me later");
			remindButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						if (editor != null) 
						{
							clearFirstLaunchPrefs(editor);
							clearRemindPrefs(editor);
							// The old keys are cleared before remind mode is set, so remind mode
							// starts with a new start date.
							addRemindPrefs(editor);
						}
					}
					catch(Exception e)
					{
						if(editor != null)
							addDontShowPref(editor);
					}
					finally
					{
						dialog.dismiss();
					}
				}
			});

			Button noThanksButton = (Button)layout.findViewById(R.id.promo_nothanksbtn);
			noThanksButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					try
					{
						// "No thanks" turns the promotion off for good.
						if (editor != null)
							addDontShowPref(editor);
					}
					catch(Exception e)
					{
						if(editor != null)
							addDontShowPref(editor);
					}
					finally
					{
						dialog.dismiss();
					}
					
				}
			});

			dialog.setContentView(layout);
			dialog.show();
			// Returns true once the dialog is shown; the buttons act later, on their own clicks.
			return true;
		}
		catch(Exception e)
		{
			RattleUtility.logErrorMsg("showDialog", TAG, e);
			return false;
		}
	}

	private static boolean isPackageExists(String targetPackage, Context mContext)
	{

		try
		{
			PackageManager pm = mContext.getPackageManager();
			// Used only for its side effect: it throws NameNotFoundException when the package is
			// not installed.
			pm.getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
			RattleUtility.logMsg(targetPackage + " exists", TAG);
		}
		catch (NameNotFoundException e)
		{
			RattleUtility.logMsg(targetPackage + "does not exists", TAG);
			return false;
		}
		catch(Exception e)
		{
			
		}
		// Reached after a successful lookup and also after any exception other than
		// NameNotFoundException.
		return true;
	}
}

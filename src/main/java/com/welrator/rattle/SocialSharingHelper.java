/*
 * Decides when to offer a sharing prompt and shows it. showShareDialog reads three default
 * SharedPreferences entries: a don't-show flag stops it, a remind-later flag with a start time
 * waits DAYS_BETWEEN_PROMPT days, and otherwise it waits DAYS_FIRST_PROMPT days from the installed
 * date. When due, launchShareDialog shows a dialog whose Facebook, share and remind buttons
 * rewrite those entries, then dismiss it and finish the host activity. showShareOptions and
 * showFacebookPage start the outside activities.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SocialSharingHelper {
	

	/**
	 * Days after the installed date before the first prompt; the next constant is the days a
	 * remind-later choice waits before prompting again.
	 */
	private static final int DAYS_FIRST_PROMPT = 1;
	private static final int DAYS_BETWEEN_PROMPT = 7;
	
	//Preference Names
	private static final String SHARE_REMIND = "share_remindlater";
	private static final String SHARE_DONTSHOW = "share_dontshowagain"; 
	private static final String SHARE_DATE_REMINDSTART = "share_remind_start_date";
	private static final String TAG = "SocialSharingHelper";
	
	
	/**
	 * Drops the reminder flag and its start time and commits at once, so a later read sees no
	 * pending reminder.
	 */
	private static void clearRemindPrefs(SharedPreferences.Editor _editor){
		_editor.remove(SHARE_REMIND);
		_editor.remove(SHARE_DATE_REMINDSTART);
		_editor.commit();
	}
	
	/**
	 * Marks a reminder and stamps the current time, which restarts the seven-day wait checked in
	 * showShareDialog.
	 */
	private static void addRemindPrefs(SharedPreferences.Editor _editor){  
		_editor.putBoolean(SHARE_REMIND, true);
		_editor.putLong(SHARE_DATE_REMINDSTART, System.currentTimeMillis());
		_editor.commit();
		
	}
	
	//Helper methods
	private static void addDontShowPref(SharedPreferences.Editor _editor){  	
		_editor.putBoolean(SHARE_DONTSHOW, true);
		_editor.commit();
	}
	

	/**
	 * Returns true only when the dialog was actually shown; false when prompting is switched off,
	 * not yet due, or something failed.
	 */
	protected static boolean showShareDialog(final Activity activity){
		
		boolean retVal = false;
		
		try{
					
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (prefs.getBoolean(SHARE_DONTSHOW, false)) {
				RattleUtility.logMsg("showExitDialog:dontShow", TAG);
				return false;
		    }
									
			Long dateFirstLaunch = RattleUtility.GetInstance().getInstalledDate(activity);
			Long reminderStartDateInMillis = prefs.getLong(SHARE_DATE_REMINDSTART, 0);
			if (prefs.getBoolean(SHARE_REMIND, false))
			{
				RattleUtility.logMsg("showExitDialog:remindLater", TAG);
				// A reminder flag without a stored start counts from now, so no dialog appears on
				// this call.
				if (reminderStartDateInMillis==0)
					reminderStartDateInMillis = System.currentTimeMillis();
				
				// Long arithmetic avoids int overflow: 1000 × 60 × 60 × 24 × 7 is 604,800,000 ms,
				// so a reminder set at time T allows the dialog from T + 604,800,000.
				if (System.currentTimeMillis() >= reminderStartDateInMillis + (1000L * 60L * 60L * 24L * DAYS_BETWEEN_PROMPT))
				{
					RattleUtility.logMsg("showShareDialog:RemindLaunchExitDialog", TAG);
					retVal = launchShareDialog(activity);
				}
		    }else
		    {
		    		
	    	   // With DAYS_FIRST_PROMPT = 1 the wait is 86,400,000 ms after the installed date;
	    	   // were that date null, unboxing would throw and the catch below would leave the
	    	   // result false.
	    	   if (System.currentTimeMillis() >=dateFirstLaunch + (1000L * 60L * 60L * 24L * DAYS_FIRST_PROMPT))
	    	   {
	    		   RattleUtility.logMsg("showShareDialog:FirstTimeLaunchExitDialog", TAG);
	    		   retVal = launchShareDialog(activity);
	    	   }
	    	   else
	    	   {
	    		   retVal = false;
	    	   }
		    }
			
			
		} catch (Exception e) {
			RattleUtility.logErrorMsg("launchShareDialog", TAG, e);
		}
		
		return retVal;
		
	}
	

	/**
	 * Builds and shows the dialog; returns true once show() is reached and false if building it
	 * throws. Once the dialog is open, any button or a cancel finishes the host activity.
	 */
	private static boolean launchShareDialog(final Activity activity){
		
		try
		{

			RattleUtility.logMsg("launchShareDialog", TAG);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final SharedPreferences.Editor editor = prefs.edit();
			
			final Dialog dialog = new Dialog(activity);
		       
	       // Cancelling, for example with Back, also finishes the host activity, matching what
	       // every button does.
	       dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});
	       
	       dialog.setTitle(R.string.socialShareTitle);
	       LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       LinearLayout ll = (LinearLayout)li
	       .inflate(R.layout.social_share_dialog, null,false);
	       	       
	       Button facebookBtn = (Button)ll.findViewById(R.id.facebookBtn);	   
	       facebookBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						RattleUtility.logMsg("launchShareDialog::remindMeLaterBtn", TAG);
						showFacebookPage(activity);
						// Either share path ends prompting for good: the reminder is cleared and
						// the don't-show flag set.
						if (editor!=null){
							clearRemindPrefs(editor);
							addDontShowPref(editor);
						}
					
					} catch (Exception e) {
						// On error, stop prompting and finish
						if (editor!=null){
							addDontShowPref(editor);
						}
					}
					finally{
						// finally closes the dialog and the activity even if the share attempt
						// threw.
						dialog.dismiss();	
						activity.finish();
					}
				}
			});
	       
	       
	       
	       Button shareBtn = (Button)ll.findViewById(R.id.shareBtn);	   
	       shareBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						RattleUtility.logMsg("launchShareDialog::shareBtn", TAG);
						showShareOptions(activity,null);
						if (editor!=null){
							clearRemindPrefs(editor);
							addDontShowPref(editor);
						}
					
					} catch (Exception e) {
						// On error, stop prompting and finish
						if (editor!=null){
							addDontShowPref(editor);
						}
					}
					finally{
						dialog.dismiss();	
						activity.finish();
					}
				}
			});
	       
	       
	       Button remindMeLaterBtn = (Button)ll.findViewById(R.id.remindbtn);
	       remindMeLaterBtn.setOnClickListener(new Button.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try{
						RattleUtility.logMsg("launchShareDialog::remindMeLaterBtn", TAG);
						if (editor!=null){
							// Clearing before adding replaces any older reminder, so the seven-day
							// wait restarts from this tap.
							clearRemindPrefs(editor);
							addRemindPrefs(editor);
						}
					} catch (Exception e) {
						// On error, stop prompting and finish
						if (editor!=null){
							// A failure here turns prompting off rather than leaving the reminder
							// half written.
							addDontShowPref(editor);
						}
					}
					finally{
						dialog.dismiss();	
						activity.finish();
					}
				}
			});
	       
	       
	       dialog.setContentView(ll);
	       dialog.show();
	       
	       RattleUtility.logMsg("launchExitDialog:Shown", TAG);	
	       return true;
						
		}catch (Exception e) {
			RattleUtility.logErrorMsg("launchExitDialog", TAG, e);
			return false;
		}
	}
	
	/**
	 * Opens the system chooser for a plain-text ACTION_SEND carrying the share subject string and
	 * a fixed link; a non-null package limits the targets to that one app.
	 */
	private static void showShareOptions(Context _context,String _packageName) {
		// Launch the Android Share
		try {
			Resources r = _context.getResources();
			// Share Button
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT,
					r.getString(R.string.app_share_subject));
			
			i.putExtra(android.content.Intent.EXTRA_TEXT, "http://toyapps.example/app/baby-rattle-toy-child-lock/");
			// FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if (_packageName != null)
			{
				i.setPackage(_packageName);
			}
			
			_context.startActivity(Intent.createChooser(i,r.getString(R.string.app_share_title)));
	
		} catch (Exception e) {
			RattleUtility.logErrorMsg("showShareOptions:", TAG, e);
		}
	}
	
	private static void showFacebookPage(Context _context){
		// Go to Facebook Web/Application
		try{
			
		    // With the Facebook app installed, the share chooser is limited to it; otherwise the
		    // fan page address is opened with ACTION_VIEW.
		    if (RattleUtility.isPackageExists("com.facebook.katana", _context)){
		    	showShareOptions(_context,"com.facebook.katana");		    	
		    }else
		    {
		        Uri uri = Uri.parse(RattleUtility.FACEBOOK_FAN_PAGE);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_context.startActivity(i);
		    }
			      
		}catch(Exception e){
			RattleUtility.logErrorMsg("showFacebookPage:", TAG, e);
		}
	}
	

}

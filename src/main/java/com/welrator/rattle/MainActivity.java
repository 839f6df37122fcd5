/*
 * Runs the app's main menu screen: a full-screen layout whose buttons, handled in btnClickHandler,
 * start the game, open settings, help, sharing, store or web pages, enable the child lock, or
 * exit. Lifecycle callbacks keep the enable button in step with the stored child-lock setting and,
 * from the second resume onward in a process, offer a rating or promotion dialog. Exiting takes
 * two steps: exitApp marks isExiting, and if a rating or share dialog opens instead, the next
 * onResume calls exitApp again and finishes. Home and Back presses go to LockManager.exitApp
 * rather than being handled here.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    /**
     * Result code that exitApp hands back through setResult.
     */
    private static final int RESULT_EXIT_APP = 999;
    private static final String TAG = "MainActivity";
    private static final String KP_PACKAGE = "com.kiddoware.kidsplace";
    private Timer t;
    private ArrayList<Integer> userEnteredKeys = new ArrayList<Integer>();
    private boolean promptForKPInconsistency,backButtonLockedMsgDisplayed=false;
    /**
     * Static, so it outlives a single activity instance: false only for the first onResume in the
     * process, which skips the rating and promotion prompts and then sets it true.
     */
    private static boolean showPrompts ;
    private AlertDialog passwordDialog,startKPdlg;
    /**
     * Last help dialog opened, kept so onDestroy can dismiss it.
     */
    private Dialog helpDialog;
    Button btnEnable;
    /**
     * Set by exitApp and checked in onResume, so an exit that was interrupted by a rating or share
     * dialog is completed when the screen resumes.
     */
    private boolean isExiting = false;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            // The title bar must be removed before setContentView below, since Android rejects
            // window features requested after content is set; a failure here is only logged and
            // the layout is still shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (Exception eg)
        {
            RattleUtility.logErrorMsg("onCreate::NoTitlebar",TAG,eg);
        }

        setContentView(R.layout.main);
        btnEnable = (Button)findViewById(R.id.btnEnable);


        // Shows the change log dialog only on the first run reported by ChangeLog; any failure is
        // swallowed so it cannot stop the screen from opening.
        try {
            ChangeLog clog = new ChangeLog(this);
            if (clog.firstRun())
                clog.getLogDialog().show();
        } catch (Exception cgEx) {

        }

    }

    /**
     * Hides the enable button once the stored child-lock setting is on and shows it otherwise;
     * called on every resume and right after enabling, so a change made while this screen was
     * hidden shows up on return.
     */
    public void CheckChildLock()
    {
        if(RattleUtility.isChildLockEnabled(getApplicationContext()))
        {
            btnEnable.setVisibility(View.GONE);
        }
        else{
            btnEnable.setVisibility(View.VISIBLE);
        }

    }
    @Override
    public void onResume() {
        super.onResume();

        CheckChildLock();
        try {
            // The license check runs on every resume; an exception from it or from the exit path
            // is logged, and the prompt logic below still runs.
            RattleUtility.checkForLicense(this.getApplicationContext());
            
            // True only after an earlier exitApp left this screen open, e.g. when a rating or
            // share dialog opened instead of exiting; exitApp is run again so those checks get
            // another turn, then the screen finishes.
            if ( isExiting )
            {
                RattleUtility.logMsg("onResume:finish",TAG);
                exitApp();
                finish();
                return ;
            }
            isExiting=false;
        } catch (Exception e) {
            RattleUtility.logErrorMsg("onResume::KPUtility.isKidsPlaceRunning",TAG,e);
        }

        // The rating dialog comes first; the promotion dialog is tried only when the rating dialog
        // was not shown, so at most one prompt appears per resume. Errors from either are ignored.
        if ( showPrompts )
        {
            try
            {
                if ( !RatingHelper.showRatingDialog(this) )
                {
                    // rating dialog wasn't displayed
                    PromotionHelper.showPromoDialog(this);
                }
            }
            catch (Exception e){

            }

        } else {
            showPrompts = true;
        }


    }



    @Override
    public void onPause() {
        super.onPause();
        RattleUtility.logMsg("onPause",TAG);
        try
        {
            // Cancels and drops the field timer if one is set, so no task scheduled on it runs
            // after the pause.
            if (t != null) {
                t.cancel();
                t = null;
            }
        }
        catch(Exception e)
        {
            RattleUtility.logErrorMsg("OnPause",TAG,e);
        }
        RattleUtility.logMsg("onPause::DONE",TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RattleUtility.logMsg("onDestroy",TAG);
        // Dismisses the last help dialog so it is not left attached to a destroyed window; its
        // dismiss listener then cancels that dialog's timer.
        if (helpDialog != null)
            helpDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only a Home or Back press leaves, through LockManager; the release events of both keys
        // are consumed.
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP ){
            if ( keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
                return true;
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN
                && ( keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)) {
            LockManager.exitApp(getApplicationContext(), getPackageManager());
        }
        return super.dispatchKeyEvent(event);
    }

    private void evaluateKeyedEvent(int keyCode, final KeyEvent event)
    {
    }

    private Activity getActivity() {
        return this;
    }

    public void showPrivactPolicy(View view)
    {
        try{
            RattleUtility.showPrivacyPolicy(getApplicationContext());
        }catch(Exception eg){
            RattleUtility.logErrorMsg("showPrivactPolicy",TAG,eg);
        }
    }

    /**
     * Dispatches on the clicked view's id; any id not listed falls to the default branch and
     * starts the game, the same as the start image.
     */
    public void btnClickHandler(View v)
    {
        switch(v.getId())
        {
            case R.id.btnKP:
                // Opens the store page for the package in KP_PACKAGE.
                RattleUtility.showAppInMarket(KP_PACKAGE,getApplicationContext());
                break;
            case R.id.btnFacebook:
                RattleUtility.showWebPage(getApplicationContext(), "https://m.facebook.com/samplemaker");
                break;
            case R.id.btnTwitter:
                RattleUtility.showWebPage(getApplicationContext(), "https://twitter.com/intent/user?screen_name=samplemaker");
                break;
            case R.id.btnEnable :
                // When isKidsPlaceInstalled reports the app present, the child lock is switched on
                // at once and CheckChildLock hides this button; otherwise a dialog offers to
                // install it, and nothing is enabled.
                if(RattleUtility.isKidsPlaceInstalled(this)) {
                    GlobalDataHolder.setRunningStandAlone(false);
                    RattleUtility.setChildLockEnabled(this, true);
                    CheckChildLock();
                    Toast.makeText(this, "Child Lock Enabled", Toast.LENGTH_SHORT).show();
                }
                else
                {

                    AlertDialog.Builder b=new AlertDialog.Builder(this);
                    b.setTitle(getString(R.string.download_kp));
                    b.setMessage(getString(R.string.KVP_welcomeMsg));
                    b.setPositiveButton(getString(R.string.common_google_play_services_install_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The store URL and the referral query string are joined with '&', so
                            // the URL from getMarketURLFromPackage needs a query part already for
                            // the result to stay well formed.
                            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(RattleUtility.getMarketURLFromPackage(RattleUtility.KIDSPLACE_PKG_NAME, true) + "&" + RattleUtility.getPlayStoreReferredQS("kp_launcher_tab")));
                            startActivity(market);
                        }
                    });

                    b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           dialog.dismiss();
                        }
                    });
                    b.show();
                }

            break;
            case R.id.btnUpgrade:
                unlockApp();
                break;
            case R.id.ivStart:           // start
                startGame();
                break;
            case R.id.ivExit:            // exit button
                exitApp();
                break;
            case R.id.ivHelp:             //help button
                openOptionsHelpDialog();
                break;
            case R.id.ivSocialShare:      //share button
                showSocialShareOption();
                break;
            case R.id.ivSettings:
                showSettings();
                break;
            default:
                startGame();
            break;
        }
    }

    private void unlockApp()
    {
        try
        {
            // Any failure in the upgrade call is swallowed without logging.
            RattleUtility
                    .upgrade(getApplicationContext());
        }
        catch (Exception eg)
        {
        }
    }

    private void showSocialShareOption()
    {
        try
        {

            Resources r = getResources();
            // Plain-text share intent with a fixed subject and link, sent through the system
            // chooser so the user picks the target app; failures are logged.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    r.getString(R.string.app_share_subject));
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "http://samplemaker.example/app/baby-rattle-toy-child-lock/");
            startActivity(Intent.createChooser(intent,
                    r.getString(R.string.app_share_title)));
        }
        catch (Exception e)
        {
            RattleUtility.logErrorMsg("showShareOptions:",TAG,e);
        }
    }

    /**
     * Marks the exit and sets the result before anything else, so even when a rating or share
     * dialog is shown and the method returns early, the next onResume sees isExiting and retries.
     * Only when neither dialog is shown does it disable the lock activity through LockManager,
     * start LaunchActivity with mode EXIT and finish this screen.
     */
    private void exitApp()
    {
        isExiting = true;
        setResult(RESULT_EXIT_APP);
        GlobalDataHolder.cleanGlobadDataHolder();
        if ( RatingHelper.showRatingDialog(this) )
        {
            RattleUtility.logMsg("exitApp:showRatingDialog",TAG);
            return ;
        }
        else if ( SocialSharingHelper.showShareDialog(this) )
        {
            RattleUtility.logMsg("exitApp:showShareDialog",TAG);
            return ;
        }

        try
        {
            LockManager.disableLockActivity(getApplicationContext(),getPackageManager());
            Intent intent = new Intent(this, LaunchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("mode", "EXIT");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
        catch (Exception eg)
        {
            RattleUtility.logErrorMsg("exitApp:",TAG,eg);
        }
        RattleUtility.logMsg("exitApp:finish",TAG);
    }

    private void startGame()
    {
        // Starts the game screen from the application context rather than this activity.
        startActivity(new Intent(getContext(), BouncingBallActivity.class));
    }

    private void showSettings()
    {
        try
        {
            startActivity(new Intent(getContext(), RattleSettings.class));
        }
        catch (Exception e)
        {
            RattleUtility.logErrorMsg("showSettings",TAG,e);
        }
    }

    /**
     * Builds a title-less help dialog with a transparent background, closed by its OK button, by
     * back or an outside touch since it is cancelable, or automatically after 60 seconds.
     */
    private void openOptionsHelpDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_help);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tvDesctiption = (TextView) dialog.findViewById(R.id.tv_description);

        tvTitle.setText(R.string.help_title);
        tvDesctiption.setText(R.string.help_message);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
            }
        });

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        // Width is 90% of the display width, truncated: a 1080-pixel-wide display gives (int)
        // 972.0 = 972 pixels; height wraps the content.
        window.setLayout((int) (size.x * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Gravity is changed to TOP after show, which moves the dialog to the top edge despite the
        // CENTER set above.
        dialog.getWindow().setGravity(Gravity.TOP);
        // A local timer, separate from the field t, so onPause does not cancel it. Closing the
        // dialog, or this screen, stops it.
        final Timer t = new Timer();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Stops the timer when the dialog closes any other way, so its thread does not
                // linger for the rest of the 60 seconds.
                t.cancel();
            }
        });
        // Stored so onDestroy can dismiss it; a newer dialog replaces the reference to an older
        // one.
        helpDialog = dialog;
        t.schedule(new TimerTask() {
            public void run() {
                dialog.dismiss(); // close the dialog
                t.cancel(); // also stop the timer thread
            }
        }, 60 * 1000); // after 60 seconds

    }

    private Context getContext()
    {
        // Application context, used for the settings and game intents.
        return getApplicationContext();
    }

    private void clearUserEnteredKeys()
    {
        if (userEnteredKeys != null)
            userEnteredKeys.clear();
    }
}

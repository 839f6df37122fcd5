/*
 * Runs a full-screen rattle toy: a SurfaceView shows a background bitmap and a list of
 * BouncingBallModel objects, which a GameLoop thread updates and redraws, sleeping 10 ms between
 * passes, while accelerometer readings, touches, flings and keys feed the models and the skin
 * choice. onResume starts StratRattleTask, whose onPostExecute calls init on the UI thread to
 * build the selected skin (bitmaps, sounds, models) and register the accelerometer listener.
 * surfaceCreated starts the loop and surfaceDestroyed stops it. The models list is shared between
 * the UI thread and the loop thread under MODELS_LOCK, skin swaps and frames are serialized by
 * SKIN_LOCK, and the background sound state is guarded by SOUNDMANAGER_LOCK. Settings, donate and
 * exit go through a code dialog, and the static allowExit flag together with the child-lock
 * setting decides in onPause whether leaving is allowed.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kiddoware.kidsplace.sdk.KPUtility;
import com.welrator.rattle.camerarattle.BouncingBallCameraActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Surface callbacks from the holder drive the GameLoop lifecycle, and the click listener serves
 * the four bottom-menu icons.
 */
public class BouncingBallActivity extends Activity implements SurfaceHolder.Callback, OnClickListener{

	// Keys "7", "5", "3" typed in a row exit the rattle screen
	private static final Integer[] EXIT_CODE = { KeyEvent.KEYCODE_7,
			KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_3 };

	/**
	 * Static, so the value carries over to later instances. init sets it to false when the child
	 * lock setting is 1. Leaving through settings, the camera or the unlicensed exit path sets it
	 * to true, so that onPause does not press home.
	 */
	protected static boolean allowExit = true;

	/**
	 * Emptied and refilled by renderSkin on every skin change. It is read by the drawing, physics,
	 * sensor and touch code, so every iteration must hold MODELS_LOCK.
	 */
	private List<BouncingBallModel> models = new ArrayList<BouncingBallModel>();
	// Sensor stuff
	private SensorManager sensorMgr;
	/**
	 * -1 means no sample has been handled yet, so the first accelerometer event always passes the
	 * 50 ms throttle.
	 */
	private long lastSensorUpdate = -1;
	private long lastRestartMessageDelay = -1;
	// share random across everybody
	private Random random = new Random(); 

	/**
	 * Filled from the locked canvas in resizeBackGround and in each doDraw; they stay 0 until the
	 * surface has been locked once, and renderSkin skips scaling while they are 0.
	 */
	private int width, height;
	/**
	 * Decoded in renderSkin, scaled to the surface in resizeBackGround, and recycled in
	 * cleanCurrentView. When it is null, only the white rectangle is drawn behind the models.
	 */
	private Bitmap background;
	private SurfaceHolder holder;
	/**
	 * Created in surfaceCreated and set back to null in surfaceDestroyed, so it exists only while
	 * a surface does.
	 */
	private GameLoop gameLoop;
	/**
	 * Both paints are white; the background paint fills the whole canvas before the bitmap is
	 * drawn, and the ball paint adds anti-aliasing to the model bitmaps.
	 */
	private Paint backgroundPaint, ballPaint;
	private SurfaceView surface;
	private ImageView iv_donate, iv_help, iv_settings, iv_exit;
	 private LinearLayout ll_bottom_menu;

	/**
	 * Singleton obtained in onCreate; onPause, init, the airplane receiver and the sound methods
	 * all dereference it.
	 */
	private RattleUtility rattelUtility;

	/**
	 * Stream id returned by soundManager.playSound for the looping background rattle. 0 means no
	 * such stream, and stopBgSound resets it to 0.
	 */
	private int bgSoundId;
	/**
	 * Read by GameLoop so that it only calls playBgSound when motion starts and nothing is playing
	 * yet.
	 */
	private boolean isRattleBgPlaying;
	private SoundManager soundManager;

	/**
	 * SkinInfo looked up in renderSkin for selectedSkinId. Its rattleSound feeds both the shake
	 * sound and the looping background sound.
	 */
	private SkinInfo skin;

	@SuppressWarnings("unused")
	private Vibrator vibrator;

	/**
	 * Compared against acceleration magnitude in units of g. A device at rest reads about 1.0 from
	 * gravity alone, so roughly 0.3 g of extra force counts as shaking.
	 */
	private double shakeForceThreshold = 1.3f;
	/**
	 * Recomputed on every accelerometer event, including events the 50 ms throttle then skips.
	 */
	private boolean isPhoneShaking = false;

	// The Skin currently selected
	private String selectedSkinId = "1";

	// Locks to prevent Multithreading issue
	public final Object SKIN_LOCK = new Object();
	/**
	 * Guards the models list. doDraw and onTouchEvent hold it while reading model positions, and
	 * renderSkin and cleanCurrentView hold it while changing the list.
	 */
	public final Object MODELS_LOCK = new Object();
	/**
	 * Held around every change of bgSoundId and isRattleBgPlaying, because playBgSound and
	 * stopBgSound run on both the UI thread and the loop thread.
	 */
	public final Object SOUNDMANAGER_LOCK = new Object();

	private static final String TAG = "BouncingBallActivity";
	/**
	 * Cleared and then set again by GameLoop on every pass. A touch while it is false calls
	 * restartRattle to set the models moving again.
	 */
	private boolean isRattleObjMoving;

	/**
	 * Holds at most three key codes. evaluateKeyedEvent compares them by position with EXIT_CODE.
	 */
	private ArrayList<Integer> userEnteredKeys = new ArrayList<Integer>();
	/**
	 * Set only when the settings activity fails to start. From then on, a correct code in either
	 * dialog exits the activity instead of running the chosen action.
	 */
	private boolean bailOut = false;
	/**
	 * Kept so that onDestroy can dismiss a help dialog that is still open.
	 */
	private Dialog helpDialog;

	/**
	 * Touch-feedback image that animateOnTouch places at the touch point and hides again when the
	 * animation ends.
	 */
	private ImageView myImageView;
	/**
	 * Its visibility is changed only through mHandler, because stopBgSound can run on the loop
	 * thread.
	 */
	private TextView txtViewRestartRattle = null;
	/**
	 * Created in onCreate with no looper argument, so it is bound to the main thread, and its
	 * handleMessage always changes the view there.
	 */
	private Handler mHandler;
	/**
	 * Makes sure the "not running" toast appears at most once for each activity instance, however
	 * often onResume runs.
	 */
	private boolean KPNotRunningMessageDisplayed = false;

	// Gesture detection
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * Minimum horizontal travel of a fling, in pixels, before a skin change happens.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Minimum horizontal speed of a fling, in pixels per second.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Turns horizontal flings into skin changes. Vertical and short or slow flings do nothing.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Example: a fling from x=400 to x=250 moves 150 px, which is more than 120. At
			// velocityX=-900 its speed is also above 200, so renderPrevSkin runs. The mirror case,
			// from 250 to 400, runs renderNextSkin.
			try {
				// A missing start or end event cannot be measured, so it falls through to the
				// default handling.
				if(e1 == null || e2 == null){
					return super.onFling(e1, e2, velocityX, velocityY);
				}else if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Right to left swipe
					renderPrevSkin();
				} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Left to right swipe
					renderNextSkin();
				}
			} catch (Exception e) {
				RattleUtility.logErrorMsg("onFling",
						TAG, e);

			}
			// The fling is always reported back as the superclass result, whether or not the skin
			// changed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	  
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle bundle) {    	
        // If any setup step throws, the catch still wires up the bottom-menu views and listeners
        // before returning, but the change-log dialog is skipped.
        try{
        	RattleUtility.logMsg("onCreate",
    				TAG);
 
	        super.onCreate(bundle);
	            
	            setContentView(R.layout.bouncing_ball);      
	            
	            surface = (SurfaceView) findViewById(R.id.bouncing_ball_surface);
	            
	            txtViewRestartRattle = (TextView)findViewById(R.id.textViewRestartRattle);
	            
	            holder = surface.getHolder();
	
	            // Registers this activity for the surface callbacks, which start and stop GameLoop
	            // and push the surface size to the models.
	            holder.addCallback(this);
	
	                    
	            backgroundPaint = new Paint();
	            backgroundPaint.setColor(Color.WHITE);
	            
	
	            ballPaint = new Paint();
	            ballPaint.setColor(Color.WHITE);
	            ballPaint.setAntiAlias(true);
	            
	            // Fills RattleSkin.Skins and RattleSkin.ResourceMap. renderSkin, loadSounds and
	            // the skin-switching methods look up ids in these.
	            RattleSkin.LoadRattleSkins(getApplicationContext());
	            
	
			// Object size is a quarter of the display in each axis. The division is integer
			// division before Math.round, so a 1080x1920 display gives 270x480 and a width of 1081
			// still gives 270.
			Display display = getWindowManager().getDefaultDisplay();
			BouncingBallModel.objectWidth = Math.round(display.getWidth()/4);
			BouncingBallModel.objectHeight = Math.round(display.getHeight()/4);

	        
	        // The detector receives every touch event from onTouchEvent and reports flings to
	        // MyGestureDetector.
	        gestureDetector = new GestureDetector(new MyGestureDetector());
	
	        rattelUtility = RattleUtility.GetInstance();
	        
	        if (soundManager == null) {
	    		// Singleton shared with BouncingBallModel and onTouchEvent; loadSounds rebuilds
	    		// its pool for each skin.
	    		soundManager = SoundManager.GetInstance();
	    	}
	        
	        // Must run before any touch, because animateOnTouch looks up an animation entry by
	        // view id.
	        ObjectAnimator.LoadObjectAnimators();
	        
	        myImageView = (ImageView)findViewById (R.id.imageView1); 
	        
	        // Each onCreate registers a fresh receiver on the application context.
	        registerAirplaneModeChangeListner();
	
	        // Each new instance starts in normal mode; only a failed settings launch sets this
	        // flag.
	        bailOut = false;
	        
	        // Posting through this handler lets the loop thread change txtViewRestartRattle, which
	        // may only be touched on the UI thread.
	        mHandler = new Handler() {                 
				public void handleMessage(Message msg) {
					// The value is View.VISIBLE or View.INVISIBLE, as put under "viz" by
					// updateRattleRestartMessage.
					int viz = msg.getData().getInt("viz");                    
					txtViewRestartRattle.setVisibility(viz); 
				}
			};	        
        }
        catch(Exception e)
        {
        	// Setup failed partway through. Wiring the menu here keeps the help, settings and exit
        	// icons working even without the surface setup.
        	RattleUtility.logErrorMsg("OnCreate", TAG, e);
        	findViews();
        	initListener();
        	return;  
        }
        
        try {
			// Shows the change-log dialog only on the first run; any failure in it is ignored so
			// that startup continues.
			ChangeLog cl = new ChangeLog(this);
			if (cl.firstRun()) {
				cl.getLogDialog().show();
			}
		} catch (Exception e) {
		}
        // findViews must come before initListener, which calls setOnClickListener on the fields it
        // fills.
        findViews();
    	initListener();  
    }
    
    
	private void findViews() {
		ll_bottom_menu = (LinearLayout) findViewById(R.id.ll_bottom_menu);
		iv_donate = (ImageView) findViewById(R.id.iv_donate);
		iv_help = (ImageView) findViewById(R.id.iv_help);
		iv_settings = (ImageView) findViewById(R.id.iv_settings);
		iv_exit = (ImageView) findViewById(R.id.iv_exit);
	}
	
	private void initListener() {
		iv_donate.setOnClickListener(this);
		iv_help.setOnClickListener(this);
		iv_settings.setOnClickListener(this);
		iv_exit.setOnClickListener(this);
	}
	
	/**
	 * Settings and donate use the SDK PIN dialog when useKPSBPasswordForSettingsLock returns true,
	 * and the fixed-code dialog otherwise. Exit always uses the fixed-code dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_donate:
			if (RattleUtility.useKPSBPasswordForSettingsLock(BouncingBallActivity.this)) {
				showKPSBPasswordFields(R.id.iv_donate);
			} else {
				showPasswordFields(R.id.iv_donate);
			}
			break;
		case R.id.iv_help:
			openOptionsHelpDialog();
			break;
		case R.id.iv_settings:
			if (RattleUtility.useKPSBPasswordForSettingsLock(BouncingBallActivity.this)) {
				showKPSBPasswordFields(R.id.iv_settings);
			} else {
				showPasswordFields(R.id.iv_settings);
			}
			break;
		case R.id.iv_exit:
			showPasswordFields(R.id.iv_exit);
			break;
		default:
			break;
		}
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Handles accelerometer events: it measures shake strength and, at most about every 50 ms,
		// passes tilt to the models and resets them on a shake.
		public void onSensorChanged(SensorEvent event) {
			// we need to synchronize here because if the model change while we are using it to render stuff
			// we might end up with the next frame drawing the solved collision as well since the model will
			// have changed it's position. Yuck.
			
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				
				// Magnitude of the acceleration vector in g. Example: (0, 0, 9.81) gives about
				// 1.0, which is not a shake. (6, 0, 12) gives sqrt(0.374 + 1.497) ≈ 1.37, which is
				// above 1.3, so it counts as shaking.
				double gForce = Math.sqrt(Math.pow(event.values[0]/SensorManager.GRAVITY_EARTH, 2)
										 + Math.pow(event.values[1]/SensorManager.GRAVITY_EARTH, 2)
										 + Math.pow(event.values[2]/SensorManager.GRAVITY_EARTH, 2));
				if(gForce > shakeForceThreshold){
					isPhoneShaking = true;
				}else {
					isPhoneShaking = false;
				}
				
				long now = System.currentTimeMillis();
				// Throttle: an event is handled only if more than 50 ms have passed since the last
				// handled one. Events in between only refresh isPhoneShaking.
				if (lastSensorUpdate == -1 || (now - lastSensorUpdate) > 50) {

					if (isPhoneShaking){
						// Plays the skin's rattle sound once for each handled shake event. This is
						// separate from the looping background stream.
						soundManager.playSound(RattleSkin.ResourceMap
								.get(skin.rattleSound), 0.4f);
					}
					
					lastSensorUpdate = now;
					synchronized (MODELS_LOCK) {
						for (BouncingBallModel next : models) {
							// The x and y readings are passed negated, and z is ignored. Every
							// model gets the same tilt.
							next.setAccel(-event.values[0], -event.values[1]);
							if (isPhoneShaking) {
								// On a shake, each model is reset with the measured force, which
								// kicks it into motion.
								next.reset(gForce);
							}
						}
					}
				}
			}
		}
	};

    @Override
    protected void onPause() {
        super.onPause();
        
        RattleUtility.logMsg("onPause",
    				TAG);
        
        // The sensor release has its own try, so a failure there does not stop the models from
        // being cleared or the child-lock check from running.
        try {
           	try{
	        	try{
	 
			        if (sensorMgr != null && sensorEventListener != null) {
			            sensorMgr.unregisterListener(sensorEventListener);
			        }
	        	}
	        	catch(Exception e)
	            {
	            	RattleUtility.logErrorMsg("onPause::sensorMgr", TAG, e);
	            }

           		// Stays 0, which means unlocked, if the utility singleton was never obtained.
           		int childLock = 0;
                if(rattelUtility != null)
                {
         	       childLock = RattleUtility.getChildLockSetting(getApplicationContext());
                }
                
		        // Vibrator references are dropped and acceleration is zeroed before the models are
		        // discarded, so nothing buzzes or drifts while paused.
		        synchronized (MODELS_LOCK) {        
		        	for (BouncingBallModel model : models) {
			        	if(model != null){
			        		model.setVibrator(null);
			        	}
		        	}
	            }
		        
		        synchronized (MODELS_LOCK) {        
		        	for (BouncingBallModel model : models) {
			        	if(model != null){
			        		model.setAccel(0, 0);	
			        	}
		        	}
	            }
	            
	            // Recycles all bitmaps and empties models. init on the next resume rebuilds them
	            // through renderSkin.
	            cleanCurrentView();
	            // With the child lock on and exit not allowed, leaving is answered by a simulated
	            // home press. The early return still runs the finally block but skips the
	            // isFinishing branch.
	            if(childLock == 1 && !allowExit)
	            {
	        	   LockManager.simulateHomeButtonPress(getApplicationContext());
	        	   return;
	            }
           		
            }
            catch(Exception ex)
            {
            	RattleUtility.logErrorMsg("OnPause",
            			TAG, ex);
            }
        }
    	finally
    	{
    		// Runs on every pause path, so the looping sound stops and the app is marked inactive.
    		// Marking it inactive lets the airplane-mode receiver record changes again.
    		stopBgSound();
    		rattelUtility.setIsAppActive(false);	        	
    	}

        // Only a real finish releases the lock activity. A plain pause with the lock off keeps
        // whatever onResume set.
        if(isFinishing())
        {
        	try
        	{
        		LockManager.disableLockActivity(this, getPackageManager());
        	}
        	catch(Exception e)
        	{
        		RattleUtility.logMsg("onPause:finishing",
        				TAG);
        	}
        }
    }
    
    @Override
    protected void onStop() {
        RattleUtility.logMsg("onStop",
				TAG);
        super.onStop();
    }
         
    /**
     * The lock activity is turned on or off from the setting, then the prompts, the external-app
     * checks and the screen flag are handled. StratRattleTask finally calls init to rebuild the
     * scene.
     */
    @Override
    protected void onResume() {
    	RattleUtility.logMsg("onResume",
				TAG);
        super.onResume(); 
        int childLock = RattleUtility.getChildLockSetting(getApplicationContext());
        if (childLock == 1) {
        	    LockManager.enableLockActivity(getApplicationContext(),
    					getPackageManager());
        } else {
        	LockManager.disableLockActivity(getApplicationContext(), getPackageManager());
        }
        
        //Show rating dialog, or the promo dialog if no rating dialog was shown
        if(childLock != 1 && !RatingHelper.showRatingDialog(this)){
			PromotionHelper.showPromoDialog(this);
        }
        
        try {
			// Integration is attempted only when the last check found KPUtility reporting its app
			// as running, the child lock is on, and that app is now not running.
			if(!GlobalDataHolder.isRunningStandAlone() && RattleUtility.isChildLockEnabled(getApplicationContext()))
			{
				if(!KPUtility.isKidsPlaceRunning(this))
				{
					RattleUtility.handleKPIntegration(this);
				}
			}
			
			// Recomputed on every resume, so the standalone state follows whether the external app
			// is currently running.
			GlobalDataHolder.setRunningStandAlone(!KPUtility.isKidsPlaceRunning(this));
			
			// Tells the user once per instance that the child lock is on while running standalone.
			if(GlobalDataHolder.isRunningStandAlone() && RattleUtility.isChildLockEnabled(getApplicationContext()) && !KPNotRunningMessageDisplayed)
			{
				KPNotRunningMessageDisplayed = true;
				Toast.makeText(getApplicationContext(), R.string.KPNotRunningMsg, Toast.LENGTH_LONG).show();
			}
        
	        // The keep-screen-on flag follows the setting each time the activity resumes.
	        if (RattleUtility.getKeepScreenOnSetting(getApplicationContext())) { 
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        } else {
	        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        }
	        
        } catch (Exception e) {
        	RattleUtility.logErrorMsg("onResume::KPUtility.isKidsPlaceRunning", TAG, e);
        }	
        Toast.makeText(getApplicationContext(), R.string.starting_rattle,
				Toast.LENGTH_SHORT).show();
        // The task sleeps 50 ms off the UI thread so that the toast can appear, then its
        // onPostExecute calls init on the UI thread.
        new StratRattleTask().execute(null, null, null);	        
    }
    
    @Override
    protected void onStart() {
    	RattleUtility.logMsg("onStart",
				TAG);
        super.onStart();
       
    }
    
    @Override
    protected void onRestart() {
    	 RattleUtility.logMsg("onRestart",
 				TAG); 
        super.onRestart();
    }
    
    @Override
    public void onDestroy() {
    	RattleUtility.logMsg("onDestory",
				TAG);
    	if (helpDialog != null)
    		helpDialog.dismiss();
        super.onDestroy();
    }
    
    /**
     * Only passes the change to the superclass, so the running scene and its models are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }	

	/**
	 * Toggles the bottom menu between VISIBLE and GONE.
	 */
	public void overflowBtnTapped(View v) {
		if (ll_bottom_menu.getVisibility() == View.VISIBLE)
			ll_bottom_menu.setVisibility(View.GONE);
		else
			ll_bottom_menu.setVisibility(View.VISIBLE);

	}

    /**
     * Order matters: renderSkin first creates the sounds and models, and only then does the
     * accelerometer listener start feeding them tilt.
     */
    private void init() {
    	RattleUtility.logMsg("init",
				TAG);
    	try 
    	{    
    		soundManager.getAudioCount();
    		
    		renderSkin();
	
    		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
	        // registerListener returns false when the listener could not be attached, for example
	        // with no accelerometer. In that case any partial registration is removed.
	        if (!sensorMgr.registerListener(sensorEventListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)) {
	            sensorMgr.unregisterListener(sensorEventListener);
	        }
	    		    	
	    	// The app is marked active before the current airplane mode is stored, so the receiver
	    	// stops overwriting the stored value.
	    	rattelUtility.setIsAppActive(true);
	    	rattelUtility.setOrgAirplaneMode(getApplicationContext());
	    	
	    	// Child lock setting 1 disables exiting through home. The toasts tell the user which
	    	// way out remains.
	    	if(RattleUtility.getChildLockSetting(getApplicationContext()) == 1)
	    	{
	    		allowExit = false;
	    		Toast.makeText(this, "Child Lock is enabled.\nGo to \"Menu > Exit\" to exit rattle screen.", Toast.LENGTH_LONG).show();
	    	}
	    	else
	    	{
	    		allowExit = true;
	    		Toast.makeText(this, "Child Lock is not enabled. Go to \"Menu > Exit\" or press home button to exit rattle screen.", Toast.LENGTH_LONG).show();
	    	}
	    
    	}
    	catch(Exception e)
    	{
    		RattleUtility.logErrorMsg("onResume",
    				TAG, e);
    	} 
    }

    
    private void registerAirplaneModeChangeListner()
    {
    	// Listens for "android.intent.action.SERVICE_STATE" broadcasts, which report changes in
    	// the phone's service state.
    	IntentFilter filter = new IntentFilter("android.intent.action.SERVICE_STATE");

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            	// While the rattle app is active it changes the mode itself, so the original value is kept
            	if(!rattelUtility.getIsAppActive())
            	{
	            	rattelUtility.updateOrgAirplaneMode(getApplicationContext());
            	}
            }
        };

        // Registered on the application context rather than on the activity.
        this.getApplicationContext().registerReceiver(receiver, filter);
    }
    
    /**
     * Application context, used for intents and for the model constructors.
     */
    private Context getContext()
    {
    	return this.getApplicationContext();
    }
    
    /**
     * Starts the looping background rattle only when the setting is on and a skin is loaded. Any
     * current stream is stopped first, so at most one background stream exists.
     */
    private void playBgSound()
    {
    	try
    	{
	    	if(rattelUtility.isBgSoundEnabled(getApplicationContext()) && skin != null)
	    	{
	    		stopBgSound();
	    		
	    		synchronized (SOUNDMANAGER_LOCK) {
	    			
	        		if(bgSoundId == 0)
	    			bgSoundId = soundManager.playSound(RattleSkin.ResourceMap.get(skin.rattleSound), 0.3f, 1f, -1);
		    		
		    		isRattleBgPlaying = true;
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		RattleUtility.logErrorMsg("playBgSound",
    				TAG, e);
    	}
        try
        {
        	// A nonzero id hides the restart hint. A zero id clears isRattleBgPlaying, so GameLoop
        	// calls playBgSound again on its next pass while objects are moving.
        	if(bgSoundId != 0)
        	{
        		RattleUtility.logMsg("playBgSound::bgSoundId = " + bgSoundId, TAG);
        		updateRattleRestartMessage(View.INVISIBLE);
        	}
        	else
        	{
        		RattleUtility.logMsg("playBgSound::bgSoundId = 0", TAG);
        		isRattleBgPlaying = false;
        	}
        	
    	}
        catch(Exception e)
        {
        	RattleUtility.logErrorMsg("restartRattle",
    				TAG, e);
        }    	
    }
    
    
 
    /**
     * Stops the looping stream and shows the restart hint, but only when the setting is on and a
     * stream exists.
     */
    private void stopBgSound() {
    	try {
    		if(rattelUtility.isBgSoundEnabled(getApplicationContext()) && bgSoundId != 0){
    			synchronized (SOUNDMANAGER_LOCK) {
        		// Checked again under the lock, because the UI thread and the loop thread can both
        		// reach this point after the unlocked check.
        		if(bgSoundId != 0)
    			soundManager.stop(bgSoundId);
        		bgSoundId = 0;
    			isRattleBgPlaying = false;
    			}
    			updateRattleRestartMessage(View.VISIBLE);
    		}
    	} catch (Exception e) {
    		RattleUtility.logErrorMsg("stopBgSound", TAG, e);
    	}
    }
    
    
    
    /**
     * Menu clears the typed exit code. Back hides the menu, shows a toast and moves to the
     * previous skin. Home and call are consumed. Any other key counts toward the exit code. An
     * exception here finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        try {
        	if(keyCode == KeyEvent.KEYCODE_MENU){
        		clearUserEnteredKeys();
        	}
        	else if(keyCode == KeyEvent.KEYCODE_BACK){
        		if(ll_bottom_menu.getVisibility() == View.VISIBLE)
        			ll_bottom_menu.setVisibility(View.GONE);
        		if (RattleUtility.getChildLockSetting(getApplicationContext()) == 1) {
        			Toast.makeText(getApplicationContext(),
        					R.string.back_button_when_locked,
        					Toast.LENGTH_SHORT).show();
        		} else {
        			Toast.makeText(getApplicationContext(),
        					R.string.back_button,
        					Toast.LENGTH_SHORT).show();
        		}

        		renderPrevSkin();
        		return true;
        	}
        	else if(keyCode == KeyEvent.KEYCODE_HOME){
        		return true;
        	}
        	else if(keyCode == KeyEvent.KEYCODE_CALL){
        		return true;
        	}
        	else
        	{
	    		evaluateKeyedEvent(keyCode, event);
        	}
    		

		} catch (Exception e) {
			exitApp();
			
		}   
        // Reached for menu, for other keys and after an exception, so those keys keep their
        // default behaviour.
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Runs before onKeyDown. Home, back, call and search presses are consumed here and do not go
	 * on to normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if( keyCode == KeyEvent.KEYCODE_HOME){
        		return true;
        	}
        	else if(keyCode == KeyEvent.KEYCODE_BACK){
        		// Same back handling as in onKeyDown: hide the menu, show the lock-dependent
        		// toast, step to the previous skin.
        		if(ll_bottom_menu.getVisibility() == View.VISIBLE)
        			ll_bottom_menu.setVisibility(View.GONE);
        		if (RattleUtility.getChildLockSetting(getApplicationContext()) == 1) {
        			Toast.makeText(getApplicationContext(),
        					R.string.back_button_when_locked,
        					Toast.LENGTH_SHORT).show();
        		} else {
        			Toast.makeText(getApplicationContext(),
        					R.string.back_button,
        					Toast.LENGTH_SHORT).show();
        		}

        		renderPrevSkin();
        		return true;
        	}
			else if(keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_SEARCH){
        		return true;
        	}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode = event.getKeyCode();
			// Home and search releases are also consumed, so neither half of those key presses
			// reaches the default handling.
			if( keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH){
        		return true;
        	}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Collects keys until three have been entered, then compares them by position with EXIT_CODE.
	 * For example, 7,5,3 finishes the activity, while 7,5,4 clears the list so the next key starts
	 * a new try.
	 */
	private void evaluateKeyedEvent(int keyCode,  KeyEvent event){
		try {
			if (userEnteredKeys != null && userEnteredKeys.size() < 3) {

				userEnteredKeys.add(keyCode);

				if (userEnteredKeys.size() == 3) {
					boolean isValidCode = true;
					Object[] userKeys = userEnteredKeys.toArray();
					for (int i = 0; i < 3; i++) {
						if (userKeys[i] != EXIT_CODE[i]) {
							isValidCode = false;
							break;
						}
					}

					if (isValidCode) {
						exitApp();
					} else {
						clearUserEnteredKeys();
					}
				}
			}
		} catch (Exception ex) {
			RattleUtility.logErrorMsg("evaluateKeyedEvent",
    				TAG, ex);
		}
	}

	private void clearUserEnteredKeys() {
		if (userEnteredKeys != null)
			userEnteredKeys.clear();
	}

	/**
	 * Passes the new surface size to every model under the models lock.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	RattleUtility.logMsg("surfaceChanged",
				TAG);
		synchronized (MODELS_LOCK) {
			for (BouncingBallModel next : models) {
				next.setSize(width, height);
			}
		}
	}

    /**
     * The background is scaled to the surface before the loop starts. This way the first frame
     * uses a surface-sized bitmap, and the loop is not yet competing for the canvas lock.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // start the game loop thread
    	
    	RattleUtility.logMsg("surfaceCreated",
				TAG);
    	
    	resizeBackGround();
    	
        gameLoop = new GameLoop();
        gameLoop.start();     
    }
    
    
    /**
     * Asks for the PIN checked by KPUtility.validatePin. On success: if bailOut is set it exits;
     * otherwise settings starts the settings task, donate calls upgrade, and exit leaves through
     * LockManager when the version is licensed or returns to MainActivity when it is not. On
     * failure it shows a toast.
     */
    public void showKPSBPasswordFields(final int action){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater factory = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.enter_pin, null);    
		 
		alert.setTitle(R.string.pin_request);
		
		alert.setMessage(R.string.pin_message);
		final EditText input = (EditText)textEntryView.findViewById(R.id.pin);
		// Phone-style keypad with the typed characters masked.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		alert.setView(textEntryView);
		TextView hintTextView = (TextView)textEntryView.findViewById(R.id.pin_hintTextView);
		hintTextView.setText(KPUtility.getPinHint(getApplicationContext()));
		  
		// AlertDialog buttons close the dialog after this listener runs, so a wrong PIN also
		// closes it.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if (KPUtility.validatePin(getApplicationContext(), value)) {
					if (bailOut) {
						exitApp();
				    	dialog.dismiss();
				    } else {
				    	if(action == R.id.iv_settings) {
				    		dialog.dismiss();
				    		new StratRattleSettingsTask().execute(null, null, null);
				    		Toast.makeText(getApplicationContext(),
								R.string.loading_settings, Toast.LENGTH_SHORT)
								.show();
				    	} else if (action == R.id.iv_donate) {
				    		RattleUtility.upgrade(getApplicationContext());
				    	} else if (RattleUtility.isLicencedVersion()) {
							LockManager.exitApp(getApplicationContext(), getPackageManager());
							finish();
						} else {
							allowExit = true;
							showMainActivity();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.incorrect_pin,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		 
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Canceled.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		
		final Dialog passwordDialog = alert.create();
		// The dialog is placed at the top of the screen, leaving room below for the soft keyboard.
		passwordDialog.getWindow().setGravity(Gravity.TOP);
		// Forces the soft keyboard open whenever the PIN field has focus.
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (passwordDialog != null) {
						passwordDialog
								.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}
		});
		passwordDialog.show();
		
		// dismiss the dialog automatically after 20 seconds
		final Timer t = new Timer();
		// Runs on the Timer's own thread 20 s after the dialog is shown. Errors while dismissing
		// are ignored, and cancel ends the timer thread.
		TimerTask task = new TimerTask () 
		{
		    @Override
		    public void run () 
		    {
		    	try{
		    	passwordDialog.dismiss();
		    	}
		    	catch(Exception ex)
		    	{
		    	}
		    	t.cancel();
		    }
		};
		
		t.schedule(task, 20000);
    }
    
	/**
	 * Shows the fixed-code dialog with title and hint set by the action. Entering "753" leads to
	 * the same outcomes as the PIN dialog. The dialog closes on OK whether or not the code was
	 * right, and a timer closes it after 20 s.
	 */
	private void showPasswordFields(final int action) {
		
		// The menu is hidden first so it is no longer showing once the dialog closes.
		ll_bottom_menu.setVisibility(View.GONE);
		final Dialog dialog = new Dialog(BouncingBallActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// to get transparent dialog
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		// Tell the dialog to use the dialog.xml as it's layout description
		dialog.setContentView(R.layout.dialog_password);

		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		TextView tv_description = (TextView) dialog.findViewById(R.id.tv_description);
		final EditText ed_password = (EditText) dialog.findViewById(R.id.ed_password);
		Log.e(TAG, "showPasswordFields: " + action);
		if (action == R.id.iv_settings) {
			tv_title.setText("Enter Settings Access Code");
			tv_description .setText("Type \"753\" in the field below and press OK to access settings");
		}
		if(action==R.id.iv_donate){
			tv_title.setText("Enter Access Code");
			tv_description.setText("Type \"753\" in the field below and press OK to access marketplace to donate");
		}
		if(action==R.id.iv_exit){
			tv_title.setText("Enter Exit Code");
			tv_description.setText("Type \"753\" in the field below and press OK to exit rattle screen");
		}
		Button button_Okay = (Button) dialog.findViewById(R.id.btnOk);
		Button button_Cancel = (Button) dialog.findViewById(R.id.btnCancel);
		button_Okay.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String password=ed_password.getText().toString();
				// Only an exact match with "753" is accepted; for example, " 753" with a leading
				// space fails.
				if (password!=null && password.equals("753")) {
						if (bailOut) {
							exitApp();
					    	dialog.dismiss();
					    } else {
					    	if(action == R.id.iv_settings) {
					    		dialog.dismiss();
					    		new StratRattleSettingsTask().execute(null, null, null);
					    		Toast.makeText(getApplicationContext(),
									R.string.loading_settings, Toast.LENGTH_SHORT)
									.show();
					    	} else if (action == R.id.iv_donate) {
					    		RattleUtility.upgrade(getApplicationContext());
					    	} else if (RattleUtility.isLicencedVersion()) {
								LockManager.exitApp(getApplicationContext(), getPackageManager());
								finish();
							} else {
								allowExit = true;
								showMainActivity();
							}
						}
				} else {
					Toast.makeText(getApplicationContext(), "Incorrect Password", Toast.LENGTH_SHORT).show();
				}
				// Closes the dialog after every OK press, including after a wrong code.
				dialog.dismiss();
			}
		});
		button_Cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// set the width to 90 percent of the screen width
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		// The dialog takes 90 percent of the screen width; for example, 1080 px gives 972 px,
		// while its height wraps the content.
		int windowWidth = (int) (size.x * 0.9);
		// set the height to auto
		window.setLayout(windowWidth, LayoutParams.WRAP_CONTENT);
		dialog.show();
		// Centered while it is laid out, then moved to the top once it is shown.
		dialog.getWindow().setGravity(Gravity.TOP);
		// Forces the soft keyboard open whenever the code field has focus.
		ed_password.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// dismiss the dialog automatically after 20 seconds
		final Timer t = new Timer();
		// Dismisses the dialog from the Timer thread after 20 s and then ends that thread.
		TimerTask task = new TimerTask () 
		{
		    @Override
		    public void run () 
		    {
		    	dialog.dismiss();
		    	t.cancel();
		    }
		};
		
		t.schedule(task, 20000);
	}
    
    /**
     * Releases the lock activity before MainActivity is started.
     */
    protected void showMainActivity(){
    	LockManager.disableLockActivity(getApplicationContext(), getPackageManager());
    	Intent myIntentGoBack = new Intent(getContext(), MainActivity.class);
    	startActivity(myIntentGoBack);
    }
    
    /**
     * Finishing lets onPause see isFinishing and release the lock activity.
     */
    protected void exitApp(){
    	finish();
    }

    /**
     * Locks the canvas only to learn the surface size. It scales the background when more than 600
     * * 1024 bytes of native heap are free and drops the bitmap otherwise. The canvas is always
     * unlocked and posted in the finally block.
     */
    private void resizeBackGround() {
    	Canvas surfaceCanvas = null;
    	
    	try {
	    	if(holder != null)
	    	{
				surfaceCanvas = holder.lockCanvas();
	
		    	if (surfaceCanvas != null) {
		    		
		    		width = surfaceCanvas.getWidth();
		    		height = surfaceCanvas.getHeight();
		
		    		if (background != null) {
		    			// only scale when enough native heap is left
		    			if(Debug.getNativeHeapFreeSize() > 600 * 1024) {
		    				background = Bitmap.createScaledBitmap(background, width, height, true);
		    			}
		    			else
		    			{
		    				background = null;
		    			}
		    			
		    		}	
		    	}
		    }		
    	} catch (Exception ex) {
    		RattleUtility.logErrorMsg("resizeBackGround", TAG, ex);
		} finally {
			if(surfaceCanvas != null && holder != null){
				holder.unlockCanvasAndPost(surfaceCanvas);
			}
		}
	}
    
    /**
     * Called by GameLoop on every pass. A null canvas means the surface is not ready, so the frame
     * is skipped. SKIN_LOCK keeps renderNextSkin and renderPrevSkin from swapping the skin in the
     * middle of a frame.
     */
    private void draw() {
        Canvas surfaceCanvas = null;
        try {
            surfaceCanvas = holder.lockCanvas();
            
            if (surfaceCanvas != null) {
                synchronized (SKIN_LOCK) {
                	doDraw(surfaceCanvas);
                }
            }
        } finally {
            if (surfaceCanvas != null) {
                holder.unlockCanvasAndPost(surfaceCanvas);
            }
        }

    }

    /**
     * Paints white, then the background if one exists, then each model. The model pass is skipped
     * entirely if the list contains a null element.
     */
    private void doDraw(Canvas canvas) {
        width = canvas.getWidth();   
        height = canvas.getHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        
        if (background != null) {        	
        	canvas.drawBitmap(background, 0, 0, null);
        }
		synchronized (MODELS_LOCK) {
			if (models != null && !models.contains(null)) {
				for (BouncingBallModel next : models) {
					float x, y;
					// Passed in variables for safe reference, we sync because we don't want these values (x,y) changing  
					// but they might since we are updating physics and drawing on seperate threads!
					synchronized (next.LOCK) {
						x = next.ballPixelX;
						y = next.ballPixelY;
						// The static pixel size is still unset, so the canvas size is passed to
						// the model before it is drawn.
						if (BouncingBallModel.pixelWidth < 1
								|| BouncingBallModel.pixelHeight <= 0) {
							// set size of next to width and height of our surface canvas
							next.setSize(width, height);
						}
					}
					
					// An animating model is drawn through its transform matrix. Otherwise its
					// bitmap is drawn at the position read above.
					if (next.isAnimating) {
						canvas.drawBitmap(next.ballImage, next.transform,
								ballPaint);
					} else {
						canvas.drawBitmap(next.ballImage, x, y, ballPaint);
					}
				}
            } 
        }
    }
    
    /**
     * Sets each model's size to 0, stops the loop and, in the finally block, drops the loop and
     * empties the sound pool. A new surface starts a new GameLoop.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surface is being destroyed
    	RattleUtility.logMsg("surfaceDestroyed",
				TAG);
        // we have to tell thread to shut down
    	try
    	{
    		synchronized (MODELS_LOCK) {
	        	for (BouncingBallModel next : models) {
	        		next.setSize(0, 0);
	        	}
    		}
	        gameLoop.safeStop();
    	} 
    	finally
    	{
	        gameLoop = null;
	        soundManager.cleanSoundPool();
    	}
    }

    /** opens the camera activity */
    public void overflowBtnCamera(View view) {
		// allowExit is set before finish so that onPause does not answer this exit with a
		// simulated home press.
		allowExit = true;
		finish();
		Intent intent = new Intent(BouncingBallActivity.this, BouncingBallCameraActivity.class);
		startActivity(intent);
		RattleUtility.trackThings("CameraBackgroundClicked", getApplicationContext());
    }


    /**
     * Hit-tests each new finger against the models. A hit animates that model and plays its sound;
     * a miss plays a ping with the touch animation. If nothing is moving, the rattle restarts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	int action = event.getAction();
    	action = action & MotionEvent.ACTION_MASK;
    	
    	switch (action) {
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_POINTER_DOWN: {
	    		int index = 0;
	    		// On Froyo and later the index of the finger that went down is taken from the
	    		// action bits; earlier releases use index 0.
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	    			index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
	    					>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	    		final float touchX = event.getX(index); 
	    		final float touchY = event.getY(index);
	    		
	    		boolean playAnimationSound = true;
    			
	    		synchronized (MODELS_LOCK) {
				for (BouncingBallModel next : models) {
					// The hit box is 20 px larger on each side. Example: a ball at (100, 200) with
					// radius 80 gives x 80 to 200 and y 180 to 300, so a touch at (150, 250) hits
					// it.
					float left = next.ballPixelX - 20.0f;
					float right = left + next.getBallRadius()
							+ 40.0f;
					float top = next.ballPixelY - 20.0f;
					float bottom = top + next.getBallRadius()
							+ 40.0f;

					if (touchX >= left && touchX <= right && touchY >= top
							&& touchY <= bottom) {
						// we hit one of the objects!
						next.isAnimating = true;
						next.playAnimationSound();
						playAnimationSound = false;
						// Only the first model in list order that contains the touch reacts.
						break;
					}
				}
    		}
				if(playAnimationSound){
					SoundManager.GetInstance().playSound(R.raw.ping, 0.5f, 1f, 0);
	    			animateOnTouch(touchX, touchY);
	    		}
				// Runs for every new finger, so touching a resting scene starts all models moving
				// again.
				if (!isRattleObjMoving){
					restartRattle();
				}
	    		
	    	}
    	
    	}
    	// Every event, not only down events, goes to the gesture detector so that flings can be
    	// recognized.
    	if (this.gestureDetector.onTouchEvent(event))
			return true;
		else
			return false;
    }
  
    /**
     * Logs one touch event as text, such as "event ACTION_POINTER_DOWN(pid 1)[#0(pid
     * 0)=10,20;#1(pid 1)=30,40]", with each pointer's id and whole-pixel position.
     */
    private void dumpEvent(MotionEvent event) {
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
              "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
              StringBuilder sb = new StringBuilder();
              int action = event.getAction();
              int actionCode = action & MotionEvent.ACTION_MASK;
              sb.append("event ACTION_" ).append( names[actionCode]);
              if  (actionCode ==  MotionEvent.ACTION_POINTER_DOWN
                        || actionCode ==  MotionEvent.ACTION_POINTER_UP) {
                    sb.append("(pid " ).append(
            		  action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                    sb.append(")" );
              }
              sb.append("[" );
              for  ( int i = 0; i < event.getPointerCount(); i++) {
                    sb.append("#" ).append( i);
                    sb.append("(pid " ).append( event.getPointerId( i));
                    sb.append(")=" ).append(( int) event.getX( i));
                    sb.append("," ).append(( int) event.getY( i));
                    if  ( i + 1 <  event.getPointerCount())
                          sb.append(";" );
              }
              sb.append("]" );
              Log.d( "BouncingBallActivity",   sb.toString());
        
    }

    /**
     * Resets every model and hides the hint that asks the user to restart the rattle.
     */
    private void restartRattle() {
       synchronized (MODELS_LOCK) {
    	   for (BouncingBallModel next : models) {
	           	next.reset();
    	   }
    	}
       updateRattleRestartMessage(View.INVISIBLE);
    }
    

    /**
     * Clears the old scene and decodes the skin's background using a 16 KiB temporary buffer. It
     * reloads sounds, then adds one model per rattle object and starts the background sound.
     * Finally it gives each model the vibrator and resets it.
     */
    private void renderSkin() {
    	cleanCurrentView();
        // Do unused objects GC first, so that Bitmap size is taken into consideration.
        // If you do the bitmap loading before GC, the available heap space may not seem bigger than required bitmap size
        System.gc();
        skin = RattleSkin.Skins.get(selectedSkinId);
        
        if (Debug.getNativeHeapFreeSize() > (16 * 1025 )) {
	        // Set background image
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        byte[] bitmaps = new byte[16 * 1024];
			options.inTempStorage = bitmaps;
		
	        background = BitmapFactory.decodeResource(getApplicationContext().getResources(),
	        		RattleSkin.ResourceMap.get(skin.background),options);
	        
	        // Scaling is possible only after the surface size is known; otherwise resizeBackGround
	        // scales the bitmap later.
	        if (width > 0 && height > 0) {
    			background = Bitmap.createScaledBitmap(background, width, height, true);
    		}
        }
        else {
        	background  = null;
        }
        loadSounds();
        if (skin != null) {
	        
	        for(RattleObject rattleObject : skin.rattleObject)
	        {
	       	 // The sum of two random ints is halved, so x falls in 0 to 149 and y in 0 to 199. For
	       	 // example, 150 + 40 gives x = 95.
	       	 float x = random.nextInt(200)+random.nextInt(100);
	       	 float y = random.nextInt(300)+random.nextInt(100);
	    
	            
	            Resources res = getApplicationContext().getResources();
		     // add some balls! We really are in quite quite bad luck if they start in the exact
		     // same place!  
				synchronized (MODELS_LOCK) {
					models.add(new BouncingBallModel(
							res.getDrawable(RattleSkin.ResourceMap.get(rattleObject.objectImage)),
							x / 2, y / 2,
							RattleSkin.ResourceMap
									.get(rattleObject.objectSound),getContext()));
	        	}
	        }
	        
	        playBgSound();
	
	        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			synchronized (MODELS_LOCK) {        
				for (BouncingBallModel next : models) {
		        	if(next != null){
		        		next.setVibrator(vibrator);	
		        		next.reset();
		        	}
	        	}
		    }
	     }
    }
  
    /**
     * Skin ids run from "1" to the number of skins and wrap around. With 4 skins, "2" becomes "3"
     * and "4" becomes "1". A non-numeric id is logged and the skin stays unchanged.
     */
    private void renderNextSkin() {
    	try
    	{    	
			int numberOfSkins = RattleSkin.Skins.size();
			int currentSkin = Integer.parseInt(selectedSkinId);
			String nextSkinId = "1";
			if (currentSkin < numberOfSkins) {
				nextSkinId = (currentSkin + 1) + "";
			}
			selectedSkinId = nextSkinId;	
			
			// Set new skin selected, so that Physics Updates can take place with new Skin Resources, instead of old ones.
			synchronized (SKIN_LOCK) {
				renderSkin();
			}
    	}
    	catch(Exception e)
    	{
    		RattleUtility.logErrorMsg("renderNextSkin", TAG, e);
    	}
    }
  
    /**
     * Steps down one skin and wraps. With 4 skins, "1" becomes "4" and "3" becomes "2".
     */
    private void renderPrevSkin() {
    	try
    	{	    	
			int numberOfSkins = RattleSkin.Skins.size();
			int currentSkin = Integer.parseInt(selectedSkinId);
			String previousSkinId = "1";
			if (currentSkin == 1) {
				previousSkinId = numberOfSkins + "";
			} else {
				previousSkinId = (currentSkin - 1) + "";
			}
			selectedSkinId = previousSkinId;
			
			// Set new skin selected, so that Physics Updates can take place with new Skin Resources, instead of old ones.
			synchronized (SKIN_LOCK) {
				renderSkin();
			}
    	}
    	catch(Exception e)
    	{
    		RattleUtility.logErrorMsg("renderPreviousSkin", TAG, e);
    	}
    }
    
    /**
     * Recycles the background and every model bitmap and then empties the list. doDraw, which
     * reads the list under the same lock, then draws only the background color.
     */
    private void cleanCurrentView(){
    	if(background != null){
    		background.recycle();
    		background = null;
    	}
    	synchronized (MODELS_LOCK) {
	    	if(models != null && models.size() > 0){
	    		for(BouncingBallModel next : models){
	    			next.ballImage.recycle();
	    			next.ballImage = null;
	    		}
	    		models.clear();
	    	}
    	}
    	updateRattleRestartMessage(View.INVISIBLE);
    }
    
  /**
   * Shows the help text in a dialog 90 percent of the screen wide. A timer closes it after 10 s,
   * and closing it earlier cancels that timer through the dismiss listener.
   */
  private void openOptionsHelpDialog() {
		final Dialog dialog = new Dialog(BouncingBallActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// to get transparent dialog
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		// Tell the dialog to use the dialog.xml as it's layout description
		dialog.setContentView(R.layout.dialog_help);

		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		TextView tv_description = (TextView) dialog
				.findViewById(R.id.tv_description);

		tv_title.setText(R.string.help_title);
		tv_description.setText(R.string.help_message);

		Button button_Okay = (Button) dialog.findViewById(R.id.btnOk);

		button_Okay.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// set the width to 90 percent of the screen width
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		int windowWidth = (int) (size.x * 0.9);

		// set the height to auto
		window.setLayout(windowWidth, LayoutParams.WRAP_CONTENT);
		dialog.show();
		dialog.getWindow().setGravity(Gravity.TOP);
		// dismiss the dialog automatically after 10 seconds, unless it is closed before
		final Timer t = new Timer();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				t.cancel();
			}
		});
		// Kept so that onDestroy can dismiss it if it is still open.
		helpDialog = dialog;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				dialog.dismiss();
				t.cancel();
			}
		};

		t.schedule(task, 10000);
	}

  	/**
  	 * Rebuilds the sound pool for the selected skin. The ping is always added first, then the
  	 * skin's rattle sound and each object's sound. A failed lookup is logged, and the sounds added
  	 * before it stay loaded.
  	 */
  	private void loadSounds() {
  		soundManager.cleanSoundPool();
  		soundManager.initSounds(getApplicationContext());
  		soundManager.addSound(R.raw.ping);
  		try {
  			if (RattleSkin.Skins != null) {
	  			SkinInfo skin = RattleSkin.Skins.get(selectedSkinId);
	  			if (skin != null) {
		  			int rattleSoundId = RattleSkin.ResourceMap.get(skin.rattleSound);
		  			soundManager.addSound(rattleSoundId);
		  			
		  			for(RattleObject rattleObject : skin.rattleObject)
		  			{
		  				int objectSoundId = RattleSkin.ResourceMap.get(rattleObject.objectSound);
		  				soundManager.addSound(objectSoundId);
		  			} 
	  			}
  			}
  		} catch (Exception e) {
  			RattleUtility.logErrorMsg("loadSounds",
    				TAG, e);
  		}
    }
  	
  	
  	/**
  	 * Moves the feedback image so its content starts at the touch point by setting its padding.
  	 * The animation comes from the ObjectAnimator entry for this view's id, and the image is
  	 * hidden when the animation ends. Without an entry the image simply stays visible.
  	 */
  	private void animateOnTouch(float x, float y) {
  		
  		try
  		{
            myImageView.setVisibility(View.VISIBLE); 
            myImageView.setPadding((int)x, (int)y, 0, 0); 
    		ObjectAnimator objectAnimator = ObjectAnimator.getObjectAnimation(myImageView.getId());
    		
    		if(objectAnimator != null)
    		{
	            Animation myAnimation = AnimationUtils.loadAnimation(getApplicationContext(), objectAnimator.animationId);
	            myAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						myImageView.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
	            	
	            });  
	            myImageView.startAnimation(myAnimation);  				   
    		}
            
  		}
  		catch(Exception ex)
  		{
  			RattleUtility.logErrorMsg("animateOnTouch",
    				TAG, ex);
  		}
  	}  
  	
  	/**
  	 * Every caller routes through here, so this is where the restart hint's visibility is set.
  	 * mHandler expects the visibility under the key "viz".
  	 */
  	private void updateRattleRestartMessage(int viz) {
  		Message msg = mHandler.obtainMessage();
  		Bundle data = new Bundle();
  		data.putInt("viz", viz);
  		msg.setData(data);
  		// Sending a message lets the loop thread call this as well, while the view itself changes
  		// on the main thread.
  		mHandler.sendMessage(msg);
    }
  	

 	/**
 	 * Waits 50 ms off the UI thread, then runs init on the UI thread in onPostExecute. The
 	 * returned value is not used.
 	 */
 	private class StratRattleTask extends AsyncTask<Void, Integer, Long> {
         @Override
         protected Long doInBackground(Void... voids) {
        	 try
        	 {
           	  // sleep a bit first to allow ui to update
           	  Thread.sleep(50);
        	 }
        	catch (InterruptedException ie) {
        		RattleUtility.logErrorMsg("StratRattleTask:doInBackground:",
        				TAG, ie);
   			}
			 return 1l;
         }

         @Override
 		protected void onProgressUpdate(Integer... progress) {
         }

         @Override
 		protected void onPostExecute(Long result) {           	
             	init();
         }
     }
 	
 	/**
 	 * After a 50 ms wait it opens RattleSettings with allowExit set, so that onPause lets the
 	 * activity go. If the launch throws, bailOut is set and the code dialog is shown again; a
 	 * correct code then exits.
 	 */
 	private class StratRattleSettingsTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... voids) {
       	 try
       	 {
          	  // sleep a bit first to allow ui to update
          	  Thread.sleep(50);
       	 }
       	 catch (InterruptedException ie) {
       		RattleUtility.logErrorMsg("StratRattleSettingsTask:doInBackground:",
       				TAG, ie);
   		 }
       	 return 1l;
        }

        @Override
		protected void onProgressUpdate(Integer... progress) {
        }

        @Override
		protected void onPostExecute(Long result) {           	
        	allowExit = true;
        	try
        	{
        		Intent myIntentGoBack = new Intent(getContext(), RattleSettings.class);
	            startActivity(myIntentGoBack);        		

        	}
        	catch(Exception e)
        	{
        		bailOut = true;
        		Toast.makeText(getApplicationContext(), R.string.loading_settings_error, Toast.LENGTH_LONG).show();
        		if(RattleUtility.useKPSBPasswordForSettingsLock(BouncingBallActivity.this)){
        			showKPSBPasswordFields(R.id.iv_settings);
        		} else {
        			showPasswordFields(R.id.iv_settings);
        		}
          	  	RattleUtility.logErrorMsg("StratRattleSettingsTask:onPostExecute:",
          			TAG, e);
        		
        	}
            
        }
    }
  	
 	/**
 	 * Each pass sleeps 10 ms, draws one frame and advances each model's physics. It also starts or
 	 * stops the background sound to match whether anything moves. An interrupt during the sleep
 	 * ends the loop, and other exceptions are logged while the loop keeps going.
 	 */
 	private class GameLoop extends Thread {
 		
 		/**
 		 * Volatile so that a safeStop call from the UI thread is seen by the loop.
 		 */
 		private volatile boolean running = true;
         @Override
         public void run() {
             
        	while (running) {
        		try {
		            // update our balls             
	        		TimeUnit.MILLISECONDS.sleep(10);
	        		draw();
				 // Cleared before each scan; it becomes true if at least one model reports
				 // isBallMoving after its update.
				 isRattleObjMoving = false;
		            synchronized (MODELS_LOCK) {  
		                for (BouncingBallModel next : models) {
		               	 	next.updatePhysics();  
		               	 	if(!isRattleObjMoving && next.isBallMoving){
		               	 		isRattleObjMoving = true;
		               	 	}
		                }
	            }
		         
				 // The looping sound follows the motion: it starts when objects begin moving, and
				 // it stops on the first pass in which none move.
				 if (isRattleObjMoving && !isRattleBgPlaying) {
					 playBgSound();
				 } else if(!isRattleObjMoving) {
					 stopBgSound();
				 }
        		} catch (InterruptedException e) {
        			running = false;
        		} catch (Exception ex){
        			RattleUtility.logErrorMsg("GameLoop:run", TAG, ex);
        		}
            }

         }

         /**
          * Clears the flag and stops the sound, then interrupts the thread to wake it from its
          * sleep so the loop ends promptly.
          */
         public void safeStop() {
             running = false;
             stopBgSound();
             interrupt();
         }
    }
}

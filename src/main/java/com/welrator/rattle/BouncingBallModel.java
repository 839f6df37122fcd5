package com.welrator.rattle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Moves one toy image inside the view bounds. For the first 20 seconds of each cycle it drifts at
 * a fixed random step per frame; after that it follows tilt acceleration.
 */
public class BouncingBallModel {
	private static Random RandomGen = new Random();
	
	
	private AtomicReference<Vibrator> vibratorRef = new AtomicReference<Vibrator>();
	
	private SoundManager soundManager;
	private RattleUtility rattleUtiliity;

	public boolean isAnimating = false;
	public float desiredRotation = 375, currentRotation=0;
	public Bitmap ballImage;
	public final Matrix transform = new Matrix();
	
	//Physics Paramters
	private final static float rebound = 0.75f;
	private final static float STOP_BOUNCING_VELOCITY = 4.0f;

	
	private final float pixelsPerMeter = 10;
	private double friction = 0.80;

	private float accelX;
	private float accelY;
	private float velocityX;
	private float velocityY;
	/**
	 * Static, so setSize on any instance changes the bounds seen by every ball.
	 */
	protected static int pixelWidth;
	protected static int pixelHeight;
	private final int ballRadius;
	private int animationSound;
	private Context ctxt;
	
	public boolean isBallMoving = true;

	public float ballPixelX;
	public float ballPixelY;
	
	private long autoCycleTime = 20000L;//20 secs;
	private double id = Math.random();
	
	private volatile long lastTimeMs = -1;
	private long cycleStartMS = System.currentTimeMillis();
	
	/**
	 * Static defaults read by the Drawable constructor to size the bitmap and set ballRadius.
	 */
	public static int objectWidth = 100, objectHeight = 100;

	public final Object LOCK = new Object();
	
	double xVelRandom;
	private double yVelRandom;
	
	public BouncingBallModel(int ballRadius)
	{
		this.soundManager = SoundManager.GetInstance();
		this.rattleUtiliity = RattleUtility.GetInstance();
		this.ballRadius = ballRadius;
	}

	public BouncingBallModel(int ballRadius, float ballPixelX, float ballPixelY) 
	{
		this.soundManager = SoundManager.GetInstance();
		this.rattleUtiliity = RattleUtility.GetInstance();
		this.ballRadius = ballRadius;
		this.ballPixelX = ballPixelX;
		this.ballPixelY = ballPixelY;
	}
	
	public BouncingBallModel(Drawable image, float ballPixelX, float ballPixelY, Integer animationSound, Context c)
	{
		this.soundManager = SoundManager.GetInstance();
		this.rattleUtiliity = RattleUtility.GetInstance();
		
		int ballDiam = objectWidth;
		int size = objectHeight;
		
		Bitmap bm = Bitmap.createBitmap(ballDiam, ballDiam, Bitmap.Config.ARGB_8888);
		Canvas toyCanvas = new Canvas(bm);
		
		// ballRadius holds the full width here, and the bounds checks below treat it as the
		// image's extent. Setting it to the radius would let the image run past the right and
		// bottom edges.
		this.ballRadius = objectWidth; 
		image.setBounds(0, 0, ballRadius, ballRadius);
		image.draw(toyCanvas);
		this.ballImage = bm;
		this.ballPixelX = ballPixelX;
		this.ballPixelY = ballPixelY;
		resetRandomVel();
		this.animationSound = animationSound;
		this.ctxt = c;

	}
	
	public void resetRandomVel()
	{
		//Generate a random velocity
		xVelRandom = RandomGen.nextInt(2) + RandomGen.nextInt(3) + 1;
		yVelRandom = RandomGen.nextInt(3) + RandomGen.nextInt(4) + 1;
	}

	/**
	 * Sets the current tilt acceleration of the device.
	 */
	public void setAccel(float x, float y) {
		synchronized (LOCK) {
			accelX = x;
			accelY = y;
		}
	}

	/**
	 * Called by system to indicate bounds that the ball can move in.
	 * Value should already be adjusted for pixel size.
	 */
	public void setSize(int width, int height) {
		synchronized (LOCK) {
			pixelWidth = width;
			pixelHeight = height;
		}
	}

	/**
	 * Returns the radius of the ball
	 */
	public int getBallRadius() {
		return ballRadius;
	}

	/**
	 * Moves the ball to a specific location and stops it.
	 * 
	 * @param x physical location in term of pixels
	 * @param y physical location in term of pixels
	 */
	public void moveBall(int x, int y) {
		synchronized (LOCK) {
			ballPixelX = x;
			ballPixelY = y;
			velocityX = 0;
			velocityY = 0;
		}
	}

	/**
	 * Advances the ball state by the time elapsed since the last call.
	 */
	public void updatePhysics() {
		int currWidth, currHeight;
		float startPixelX, startPixelY;
		float startVelX, startVelY;
		float accelXMs, accelYMs;
		float startRot;
		
		
		// Shared state is copied under LOCK, and the physics runs on the copies so setAccel and
		// moveBall are never blocked during the math.
		synchronized (LOCK) {
			// Copy the shared state
			currWidth = pixelWidth;
			currHeight = pixelHeight;
			startPixelX = ballPixelX;
			startPixelY = ballPixelY;
			startVelX = velocityX;
			startVelY = velocityY;
			accelXMs = accelX;
			// The y axis is negated because sensor y and screen y point in opposite directions.
			accelYMs = -accelY;
			startRot = currentRotation;
		}
		
		if(this.isAnimating)
		{
			// While animating, the ball only rotates by 10 degrees per call until it passes
			// desiredRotation (375, just over a full turn); no movement or bounce happens.
			transform.setRotate(startRot, currWidth/4, currHeight/4);
			
			float rotInc = 10;
			
			startRot = startRot + rotInc;
			
			if(startRot > desiredRotation)
			{
				this.isAnimating = false;
				this.currentRotation = 0;
			}
			else
			{
				this.currentRotation = startRot;
			}
			
			this.animateModel();
			// The turn takes no physics time, so the next step does not count it.
			lastTimeMs = System.currentTimeMillis();
			return;
		}
		
		boolean xBounced = false;
		boolean yBounced = false;

		// Check for ranges that are too small
		if (currWidth <= 0 || currHeight <= 0) {
			return;
		}
		
		long nowMs = System.currentTimeMillis();
		// First call only records the start time
		if (lastTimeMs < 0) {
			lastTimeMs = nowMs;
			return;
		}
		long deltaMs = nowMs - lastTimeMs;
		lastTimeMs = nowMs;
		
		long timeInCycleMS = nowMs - cycleStartMS;
		
		// physics stuff; the velocity holds during the drift, and tilt changes it only once it is
		// used
		float newVelX = startVelX;
		float newVelY = startVelY;
		
		
		// s = so + v*delta
		float newX, newY; //Declare new X

		// Elapsed time is measured from the last reset(); after autoCycleTime the random drift
		// stops and tilt takes over.
		if(timeInCycleMS > this.autoCycleTime)
		{
			// vf = vi+ acceleration*timeStep
			newVelX = startVelX + accelXMs * (deltaMs / 1000.0f) * pixelsPerMeter;
			newVelY = startVelY + accelYMs * (deltaMs / 1000.0f) * pixelsPerMeter;
			newX = startPixelX + (newVelX * (deltaMs / 1000.0f) * pixelsPerMeter);
			newY = startPixelY + (newVelY * (deltaMs / 1000.0f) * pixelsPerMeter);
		}
		else
		{
			newX = (float) (startPixelX + xVelRandom);
			newY = (float) (startPixelY + yVelRandom);
		}
		

		// Handle bouncing off top and bottom
		if (newY < 0) {
			newY = 0;
			newVelY = -newVelY * rebound;
			
			yBounced = true;
			// Flipping the random step keeps the drift heading back into the bounds after a
			// bounce.
			yVelRandom = -yVelRandom;
		} else if (newY + ballRadius > currHeight) {
			newY = currHeight - ballRadius;
			newVelY = -newVelY * rebound;
			
			yBounced = true;
			yVelRandom = -yVelRandom;
		}
		if (yBounced) {
			// Slow down more
			if (Math.abs(newVelY) < STOP_BOUNCING_VELOCITY) {
				newVelY = 0;
				yBounced = false;
			}
		}

		//=====Physics of left and right=====
		
		// Handle bouncing off left or right
		if (newX < 0) {
			newX = 0;
			newVelX = -newVelX * rebound;
			
			xBounced = true;
			xVelRandom = -xVelRandom;
			
		} else if (newX + ballRadius > currWidth) {
			newX = currWidth - ballRadius;
			newVelX = -newVelX * rebound;
			
			xBounced = true;
			xVelRandom = -xVelRandom;
		}
		if (xBounced) {
			// Slow down more
			if (Math.abs(newVelX) < STOP_BOUNCING_VELOCITY) {
				newVelX = 0;
				xBounced = false;
			}
		}

		boolean moved = false;
		synchronized (LOCK) {
			// A moveBall made during the math stands: the step from the old state is dropped.
			if (ballPixelX != startPixelX || ballPixelY != startPixelY || velocityX != startVelX || velocityY != startVelY) {
				return;
			}
			if (ballPixelX != newX || ballPixelY != newY) {
				ballPixelX = newX;
				ballPixelY = newY;
				moved = true;
			}
			velocityX = newVelX;
			velocityY = newVelY;
			
		}
		
		synchronized (LOCK) {
			this.isBallMoving = moved;
		}

		// Vibrate, if needed
		if (xBounced || yBounced) 
		{
			// Each counted bounce scales the drift by 0.8, so after three bounces the step is
			// about 0.51 of its start.
			this.xVelRandom = this.xVelRandom*this.friction;
			this.yVelRandom = this.yVelRandom*this.friction;
			
			
			Vibrator vibrator = vibratorRef.get();
			if (vibrator != null && this.rattleUtiliity.getVibratorSetting(this.ctxt)) {
				vibrator.vibrate(10);
			}
		}
	}

	/**
	 * Set the {@link Vibrator} object and tell it whether to do vibrations.  You probably
	 * want to set this to null if vibrations aren't needed at the current time.
	 */
	public void setVibrator(Vibrator vibrator) {
		this.vibratorRef.set(vibrator);
	}

	private void animateModel()
	{
		transform.postScale(2, 2);
	}
	
	public void playAnimationSound()
	{
		this.soundManager.playSound(this.animationSound, 0.8f);
	}
	
	public void reset()
	{
		this.cycleStartMS = System.currentTimeMillis();
		this.resetRandomVel();
	}

	/**
	 * Unlike reset(), this applies the friction factor to the new random step, so 0.5 halves it.
	 */
	public void reset(double friction) 
		{
			this.resetRandomVel();
			this.xVelRandom = this.xVelRandom*friction;
			this.yVelRandom = this.yVelRandom*friction;
			this.cycleStartMS = System.currentTimeMillis();
		}
}

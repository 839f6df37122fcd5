package com.welrator.rattle.camerarattle;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welrator.rattle.BouncingBallActivity;
import com.welrator.rattle.BouncingBallModel;
import com.welrator.rattle.R;
import com.welrator.rattle.RattleObject;
import com.welrator.rattle.RattleSkin;
import com.welrator.rattle.RattleUtility;
import com.welrator.rattle.SkinInfo;
import com.welrator.rattle.SoundManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The rattle over the camera picture: the back camera's preview fills the screen, and each tap
 * sends one of the skins' objects up the screen along a bubble path with that object's sound.
 */
public class BouncingBallCameraActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "BouncingBallCameraActivity";
    /**
     * Only used as the request code. onRequestPermissionsResult ignores it and simply tries the
     * preview again.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final long BUBBLE_DURATION_MS = 4000;

    private final Random random = new Random();
    private final List<RattleObject> objects = new ArrayList<RattleObject>();
    private FrameLayout objectLayer;
    private SurfaceHolder holder;
    private boolean surfaceReady;
    private Camera camera;
    private SoundManager soundManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_rattle);
        objectLayer = (FrameLayout) findViewById(R.id.camera_objects);
        holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        holder.addCallback(this);
        RattleSkin.LoadRattleSkins(getApplicationContext());
        for (SkinInfo skin : RattleSkin.Skins.values()) {
            objects.addAll(skin.rattleObject);
        }
        soundManager = SoundManager.GetInstance();
        // Below M, hasCameraPermission() is always true, so this M-level call is only reached on M
        // and later.
        if (!hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cleans the pool, so every resume loads each object's sound again.
        soundManager.cleanSoundPool();
        soundManager.initSounds(getApplicationContext());
        for (RattleObject object : objects) {
            soundManager.addSound(RattleSkin.ResourceMap.get(object.objectSound));
        }
        // May return at once while the surface or the permission is missing. surfaceCreated and
        // the permission result call it again.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
        soundManager.cleanSoundPool();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whether the permission was granted or not. startPreview checks the permission
        // itself, so a refusal leaves the preview off.
        startPreview();
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startPreview();
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        // The camera is not kept past its surface. surfaceCreated opens it again.
        releaseCamera();
    }

    /**
     * Opens the back camera onto the surface once the surface exists and the permission is held.
     */
    private void startPreview() {
        // Resume, surface creation and the permission result all call this. The camera check keeps
        // a second call from opening the camera twice.
        if (camera != null || !surfaceReady || !hasCameraPermission()) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception ex) {
            RattleUtility.logErrorMsg("startPreview", TAG, ex);
            // If setPreviewDisplay or startPreview fails, the opened camera is released so a later
            // call can try again.
            releaseCamera();
        }
    }

    private boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first finger down sends an object. Moves and extra pointers fall through.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !objects.isEmpty()) {
            sendBubble(objects.get(random.nextInt(objects.size())));
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Adds the object's image and moves it along a bubble path from the bottom upward, removing
     * it at the end, and plays the object's sound.
     */
    private void sendBubble(RattleObject object) {
        final ImageView image = new ImageView(this);
        image.setImageResource(RattleSkin.ResourceMap.get(object.objectImage));
        // Images are square, objectWidth on each side.
        int size = BouncingBallModel.objectWidth;
        objectLayer.addView(image, new FrameLayout.LayoutParams(size, size));
        // Keeps the whole image inside the layer. For example, a 1080-wide layer and size 120 give
        // 960. The floor of 2 keeps the range positive before layout or when the layer is smaller
        // than an object.
        int width = Math.max(objectLayer.getWidth() - size, 2);
        int height = Math.max(objectLayer.getHeight() - size, 2);
        // X and Y move together along the path, so the path's points are the image's top-left
        // corner.
        ObjectAnimator move = ObjectAnimator.ofFloat(image, View.X, View.Y,
                PathUtils.createBubble(width, height));
        move.setDuration(BUBBLE_DURATION_MS);
        // Each image takes itself out of its parent when its path ends, so repeated taps do not
        // pile up views.
        move.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) image.getParent()).removeView(image);
            }
        });
        move.start();
        soundManager.playSound(RattleSkin.ResourceMap.get(object.objectSound));
    }

    @Override
    public void onBackPressed() {
        // Back goes to the rattle screen explicitly and finishes this one instead of popping the
        // back stack.
        startActivity(new Intent(this, BouncingBallActivity.class));
        finish();
    }
}

package com.welrator.rattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.welrator.rattle.camerarattle.BouncingBallCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void cameraButtonOpensThePreviewAndTapsSendObjectsUpWithTheirSounds() {
        BouncingBallActivity rattle = Phone.rattle();
        rattle.overflowBtnCamera(null);
        assertTrue(rattle.isFinishing());
        Intent next = Phone.nextStarted();
        assertEquals(BouncingBallCameraActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BouncingBallCameraActivity> controller = Phone.start(BouncingBallCameraActivity.class, next);
        BouncingBallCameraActivity camera = controller.get();
        // No permission is held at first, so onCreate asks for CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);

        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camera_preview);
        camera.surfaceCreated(preview.getHolder());
        // The surface alone does not open the camera while the permission is missing.
        assertNull(ReflectionHelpers.getField(camera, "camera"));
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CAMERA);
        // The grant has to be in place first, because startPreview reads the permission state and
        // not grantResults.
        camera.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Camera device = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(device).isPreviewing());

        FrameLayout objects = (FrameLayout) camera.findViewById(R.id.camera_objects);
        camera.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // One child is already in the layer, so the tapped object is child 1.
        assertEquals(2, objects.getChildCount());
        View image = objects.getChildAt(1);
        float startY = image.getY();
        // Five seconds covers the 4000 ms bubble, so the end listener has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // It went up its path and was taken away at the end.
        assertTrue(image.getY() < startY / 2);
        assertNull(image.getParent());
        int played = 0;
        for (SkinInfo skin : RattleSkin.Skins.values()) {
            for (RattleObject object : skin.rattleObject) {
                played += Phone.sounds().getResourcePlaybacks(RattleSkin.ResourceMap.get(object.objectSound)).size();
            }
        }
        assertTrue(played > 0);

        camera.onBackPressed();
        assertTrue(camera.isFinishing());
        Phone.followNext(BouncingBallActivity.class);
        // Pausing must release the camera opened after the grant.
        controller.pause();
        assertTrue(shadowOf(device).isReleased());
    }
}

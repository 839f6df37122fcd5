package com.welrator.rattle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program: Robolectric plays the phone. It creates the application from the manifest,
 * launches LaunchActivity as the launcher does, lets the main looper run, and saves a PNG of each
 * window shown (the activity, then each dialog over it) under target/start/.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Built from the intent the package manager resolves for the launcher, as the phone would
        // start it.
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // 40 passes with 50 ms sleeps, about 2 s, so work posted from other threads reaches the
        // main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        File folder = new File("target/start");
        // An existing folder is left as it is; files in it are overwritten.
        folder.mkdirs();
        System.out.println("Shown: " + activity.getClass().getSimpleName());
        save(activity.getWindow().getDecorView(), new File(folder, "launch.png"));
        // Files are numbered by position in the shown list, so gaps mark dialogs already
        // dismissed.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = 0; i < dialogs.size(); i++) {
            if (dialogs.get(i).isShowing()) {
                save(dialogs.get(i).getWindow().getDecorView(), new File(folder, "dialog-" + (i + 1) + ".png"));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // A window never laid out has zero size; it is measured at most screen width with
        // unbounded height, for example 411 dp at xxhdpi is 1233 px wide.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = view.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // ARGB_8888 holds 4 bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + file.getAbsolutePath());
    }
}

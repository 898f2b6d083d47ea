/*
 * Drives the app from its launch intent through each activity it starts in turn, saving a PNG of
 * every screen still open. follow() builds each activity with Robolectric and takes the next
 * started intent until none is left. save() idles the main looper, draws the window into a bitmap,
 * and numbers the file from the shared shot counter. The privacy-policy branch runs only when the
 * last screen of the first pass is that activity.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the app as a device would — the manifest's launcher
 * activity, under Robolectric, with the stand-in sales server on this machine (TestApp) — follows
 * the activities it starts and saves a picture of each screen reached under target/screens/.
 * On a first start the user accepts the privacy policy; then the app is started a second time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Counts saved pictures across all passes, so file numbers keep rising: 01, 02, and so on.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = follow(launch);
        // Checks the last activity follow() reached, not the first one.
        if (screen instanceof PrivacyPolicyActivity) {
            ((CompoundButton) screen.findViewById(R.id.switch_btn)).setChecked(true);
            save(screen);
            // The activity started in response to going back is taken from the shadow application
            // and followed in its turn.
            screen.onBackPressed();
            follow(shadowOf(app).getNextStartedActivity());
        }
        // A second pass from the same launch intent. Its screens are numbered after those of the
        // first pass.
        follow(launch);
    }

    private Activity follow(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = null;
        // Ends when no further activity has been started.
        while (intent != null) {
            // Resolves the intent through the package manager, so explicit and implicit intents
            // both map to a declared activity class.
            String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            // setup() runs create, start, post-create, resume and visible, so any activity started
            // during them is already recorded for the next turn.
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            System.out.println("screen: " + name + (activity.isFinishing() ? " (finished)" : ""));
            // An activity that finished during setup, such as one that only forwards, is logged
            // but not pictured.
            if (!activity.isFinishing())
                save(activity);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return activity;
    }

    private void save(Activity activity) throws Exception {
        // Runs pending main-thread work first, so posted layout and view updates appear in the
        // picture.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // A view not yet laid out has width or height 0, and createBitmap rejects zero sizes, so
        // the bitmap is at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The prefix is zero-padded to two digits so the files sort in visiting order; the third
        // shot of MainActivity is "03-MainActivity.png".
        File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}

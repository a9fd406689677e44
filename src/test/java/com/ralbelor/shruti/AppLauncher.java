/*
 * This Robolectric test finds the manifest's launcher activity, runs it through setup, drains the
 * main looper, and then follows the chain of started activities for at most five steps. The next
 * intent is taken from the shadow before checking whether the activity is finishing, so an
 * activity that finishes at once still hands on its successor but gets no screenshot. Each screen
 * that stays open is drawn from its decor view into a bitmap at the configured 360x640 dp xhdpi
 * size.
 */
package com.ralbelor.shruti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the manifest's launcher activity, then each activity that the
 * shown one starts, writing a PNG of every screen that stays open to target/screens. Not part of `mvn test`; run
 * it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if no activity resolves for the launcher intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Intent next = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The loop ends when an activity starts nothing or after five activities, which stops
        // chains that keep starting activities.
        for (int step = 0; next != null && step < 5; step++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Idling runs work posted during setup, so activities started from posted code are
            // recorded before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (activity.isFinishing()) {
                continue;
            }
            View root = activity.getWindow().getDecorView();
            // The decor view has been laid out by setup, so its size is the configured screen
            // size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, step + "-" + cls.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The printed path shows where each screen was saved.
            System.out.println("screen: " + png);
        }
    }
}

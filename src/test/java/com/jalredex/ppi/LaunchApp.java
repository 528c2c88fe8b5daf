package com.jalredex.ppi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: opens the activity of the manifest's MAIN/LAUNCHER intent under
 * Robolectric, as Android's launcher does, and writes a picture of the screen to target/screen.png.
 * With -Dcode=..., it types that activation code, submits it and prints the answer's toast. The
 * stand-ins must be running (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Registers Picasso's provider, which gives Picasso.get() its context before any screen
        // loads a logo.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no MAIN/LAUNCHER activity, and the next line then
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        String code = System.getProperty("code");
        if (code != null) {
            // Types the code only once the activity has stored an IP.
            StandIns.await(() -> PreferenceManager.getIp(app) != null);
            ((TextView) activity.findViewById(R.id.user_activation_code)).setText(code);
            activity.findViewById(R.id.submitf).performClick();
            StandIns.await(() -> ShadowToast.getLatestToast() != null);
            System.out.println("Toast: " + AccessActivityTest.customToastText());
        }

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; NATIVE graphics mode gives real pixels rather than a
        // blank picture.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must exist; quality 100 has no effect for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " written to target/screen.png");
    }
}

/*
 * Checks where the splash leads. It builds AccessActivity on an activated device, follows its
 * intent to the splash, then lets the delay pass. MainActivity is expected without a token, and
 * the dashboard once a token completes the login keys.
 */
package com.jalredex.ppi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /** Starts the app as an activated device does, and follows AccessActivity to the splash. */
    private static String screenAfterSplash() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        AccessActivity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
        // Uses the intent AccessActivity started, so the splash gets whatever extras it carried.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, shadowOf(access).getNextStartedActivity()).setup().get();
        // Three seconds of looper time covers the splash's 2000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesByLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.get().activate(app);
        assertEquals(MainActivity.class.getName(), screenAfterSplash());

        // The token is the last key still missing after activate().
        PreferenceManager.setToken(app, "push-token");
        assertEquals(DashboardActivity.class.getName(), screenAfterSplash());
    }
}

/*
 * Robolectric tests of the email step. They check that a blank email stops with a toast, and that
 * a real one is stored together with a push token before SecondLogin opens.
 */
package com.jalredex.ppi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity submit(String email) {
        // The email arrives as the user_email extra, so the field shows it instead of the stored
        // one, and the click submits it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user_email", email)).setup().get();
        activity.findViewById(R.id.submitf).performClick();
        return activity;
    }

    @Test
    public void emptyEmailGoesNoFurther() {
        // " " trims to empty, so nothing is stored and no screen starts.
        MainActivity activity = submit(" ");

        assertEquals("Please Enter Email", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getEmail(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emailIsStoredWithThePushTokenBeforeThePasswordStep() throws Exception {
        MainActivity activity = submit("typed@example.com");
        // The token arrives later through a Firebase success listener, so the test waits with
        // peek, which leaves the intent for getNextStartedActivity below.
        StandIns.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(SecondLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("typed@example.com", PreferenceManager.getEmail(activity));
        assertNotNull(PreferenceManager.getTempToken(activity));
    }
}

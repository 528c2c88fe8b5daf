/*
 * Tests of the password step on a device activated against the running server. They check the
 * prefilled email, that a right password confirms the token and opens the dashboard on the base
 * URL, that a wrong one shows the server's status, and that both the back arrow and the Back key
 * return to the email step.
 */
package com.jalredex.ppi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecondLoginTest {

    /** The password step of an activated device whose email step stored the email and push token. */
    static SecondLogin open() throws IOException {
        // Registering PicassoProvider gives Picasso.get() its context under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Activation stores this server's address as base URL, so requests reach it.
        StandIns.get().activate(RuntimeEnvironment.getApplication());
        // Stored as MainActivity stores the push token before opening this screen.
        PreferenceManager.setTempToken(RuntimeEnvironment.getApplication(), "push-token");
        return Robolectric.buildActivity(SecondLogin.class).setup().get();
    }

    private static SecondLogin login(String password) throws Exception {
        SecondLogin activity = open();
        ((TextView) activity.findViewById(R.id.token)).setText(password);
        activity.findViewById(R.id.submit).performClick();
        // The test waits for the first toast, which marks the server's answer.
        StandIns.await(() -> ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void storedEmailFillsTheField() throws Exception {
        assertEquals("user@example.com", ((TextView) open().findViewById(R.id.user_email)).getText().toString());
    }

    @Test
    public void rightPasswordConfirmsTheTokenAndOpensTheDashboardOnBaseUrl() throws Exception {
        SecondLogin activity = login("secret123");

        assertEquals("push-token", PreferenceManager.getToken(activity));
        assertEquals("Login successfully", AccessActivityTest.customToastText());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        assertEquals("https://" + StandIns.get().address, shadowOf((WebView) dashboard.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void otherStatusIsShownAsItIs() throws Exception {
        SecondLogin activity = login("wrong");

        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getToken(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backArrowAndBackKeyReturnToTheEmailStep() throws Exception {
        // flag is static, so it is reset here and again below, so that each way back can be seen
        // to set it to 1.
        SecondLogin.flag = 0;
        SecondLogin activity = open();
        ((TextView) activity.findViewById(R.id.user_email)).setText("typed@example.com");
        activity.findViewById(R.id.second_back_btn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The typed email goes back as the extra that MainActivity shows instead of the stored
        // one.
        assertEquals("typed@example.com", next.getStringExtra("user_email"));
        assertEquals(1, SecondLogin.flag);

        SecondLogin.flag = 0;
        activity = open();
        // The hardware Back key must take the same route as the arrow.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, SecondLogin.flag);
    }
}

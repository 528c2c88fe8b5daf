package com.jalredex.ppi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OTPActivityTest {
    private static final String OTP_LINE = "OTP for user@example.com: ";

    /** SecondLogin's "Login with OTP": the stand-in mails (prints) a code, and the OTP screen opens. */
    private static OTPActivity openFromSecondLogin() throws Exception {
        SecondLogin secondLogin = SecondLoginTest.open();
        secondLogin.findViewById(R.id.otplogin).performClick();
        StandIns.await(() -> shadowOf(secondLogin).peekNextStartedActivity() != null);
        Intent next = shadowOf(secondLogin).getNextStartedActivity();
        assertEquals(OTPActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OTPActivity.class, next).setup().get();
    }

    private static void submit(OTPActivity activity, String otp) {
        ((TextView) activity.findViewById(R.id.otp_txt)).setText(otp);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void mailedCodeConfirmsTheTokenAndOpensTheDashboard() throws Exception {
        List<String> console = StandIns.get().console;
        console.clear();
        OTPActivity activity = openFromSecondLogin();
        StandIns.await(() -> console.stream().anyMatch(line -> line.startsWith(OTP_LINE)));
        String line = console.stream().filter(l -> l.startsWith(OTP_LINE)).findFirst().get();
        submit(activity, line.substring(OTP_LINE.length()));
        StandIns.await(activity::isFinishing);

        assertEquals("push-token", PreferenceManager.getToken(activity));
        assertEquals("Login successfully", AccessActivityTest.customToastText());
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsTheStatus() throws Exception {
        OTPActivity activity = openFromSecondLogin();
        submit(activity, "wrong");
        StandIns.await(() -> "Wrong or expired OTP".equals(ShadowToast.getTextOfLatestToast()));

        assertNull(PreferenceManager.getToken(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyCodeSendsNothing() throws Exception {
        OTPActivity activity = openFromSecondLogin();
        submit(activity, "");

        assertEquals("Please Enter OTP", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }
}

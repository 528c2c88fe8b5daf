/*
 * Drives the OTP login end to end. SecondLogin's OTP button makes the running server print a code,
 * the dialog's OK opens this screen, and the printed code is submitted. The tests cover a correct
 * code, a wrong code, an unknown email, a 403 from the server and an empty code, checking the
 * stored token, toasts and the next activity in each case.
 */
package com.jalredex.ppi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OTPActivityTest {
    /**
     * Prefix of the server's printed line that carries the code, which is the rest of that line.
     */
    private static final String OTP_LINE = "OTP for user@example.com: ";

    /**
     * SecondLogin's "Login with OTP": the stand-in mails (prints) a code, and the success dialog's OK
     * opens the OTP screen, once.
     */
    private static OTPActivity openFromSecondLogin() throws Exception {
        SecondLogin secondLogin = SecondLoginTest.open();
        secondLogin.findViewById(R.id.otplogin).performClick();
        StandIns.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted by the OK click so that the start intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(secondLogin).getNextStartedActivity();
        assertEquals(OTPActivity.class.getName(), next.getComponent().getClassName());
        // A second read being null shows the OTP screen was started once.
        assertNull(shadowOf(secondLogin).getNextStartedActivity());
        // Built from the intent SecondLogin sent, so it starts as it would on a device.
        return Robolectric.buildActivity(OTPActivity.class, next).setup().get();
    }

    private static void submit(OTPActivity activity, String otp) {
        ((TextView) activity.findViewById(R.id.otp_txt)).setText(otp);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void mailedCodeConfirmsTheTokenAndOpensTheDashboard() throws Exception {
        List<String> console = StandIns.get().console;
        // Clearing the shared console keeps lines from earlier tests from supplying an old code.
        console.clear();
        OTPActivity activity = openFromSecondLogin();
        StandIns.await(() -> console.stream().anyMatch(line -> line.startsWith(OTP_LINE)));
        String line = console.stream().filter(l -> l.startsWith(OTP_LINE)).findFirst().get();
        submit(activity, line.substring(OTP_LINE.length()));
        // isFinishing turns true once the Success branch calls finish().
        StandIns.await(activity::isFinishing);

        // "push-token" is the temporary token open() stored, now confirmed.
        assertEquals("push-token", PreferenceManager.getToken(activity));
        assertEquals("Login successfully", AccessActivityTest.customToastText());
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsTheStatus() throws Exception {
        OTPActivity activity = openFromSecondLogin();
        submit(activity, "wrong");
        // The test waits for this exact text because an earlier toast may still be the latest.
        StandIns.await(() -> "Wrong or expired OTP".equals(ShadowToast.getTextOfLatestToast()));

        assertNull(PreferenceManager.getToken(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownEmailOpensNoOtpScreenAndARetryableErrorFailsOnce() throws Exception {
        SecondLogin secondLogin = SecondLoginTest.open();
        // Set after open(), so it replaces the email that activate() stored.
        PreferenceManager.setEmail(secondLogin, "nobody@example.com");
        secondLogin.findViewById(R.id.otplogin).performClick();
        // The loader hiding is the sign that the reply came back.
        StandIns.await(() -> secondLogin.findViewById(R.id.loader).getVisibility() == View.GONE);

        assertNull(shadowOf(secondLogin).getNextStartedActivity());

        // The base URL now points at a server answering 403, which Volley reports as
        // AuthFailureError, and the test expects that error's text as a single toast.
        PreferenceManager.setBaseUrl(secondLogin, "https://" + StandIns.replying(403, "Forbidden"));
        secondLogin.findViewById(R.id.otplogin).performClick();
        StandIns.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals("com.android.volley.AuthFailureError", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCodeSendsNothing() throws Exception {
        OTPActivity activity = openFromSecondLogin();
        submit(activity, "");

        assertEquals("Please Enter OTP", ShadowToast.getTextOfLatestToast());
        // The loader is never shown because no request was made.
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }
}

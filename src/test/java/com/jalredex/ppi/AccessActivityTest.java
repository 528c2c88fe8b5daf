/*
 * Robolectric tests of the activation screen. An empty code must produce a toast and start no HTTP
 * call. A refusing server and an "errors" reply with data must show the server's message and store
 * no activation code. A non-JSON reply must only be logged under tag "debug". An already activated
 * device must be sent straight to the splash.
 */
package com.jalredex.ppi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalredex.ppi.apicall.OkHttpSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccessActivityTest {

    /**
     * The activity shows its messages in a toast with a custom view, so the text is read from that
     * view's R.id.text; other test classes reuse this too. It throws if no toast has appeared yet,
     * so callers await one first.
     */
    static String customToastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void emptyCodeIsRefusedWithoutACall() {
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        activity.findViewById(R.id.submitf).performClick();

        assertEquals("Please Enter Activation Code", ShadowToast.getTextOfLatestToast());
        // Summing queued and running calls on the shared OkHttp dispatcher shows that nothing was
        // started or waiting at this moment.
        assertEquals(0, OkHttpSingleton.getInstance().getClient().dispatcher().queuedCallsCount()
                + OkHttpSingleton.getInstance().getClient().dispatcher().runningCallsCount());
    }

    @Test
    public void refusedCodeShowsTheServersMessage() throws Exception {
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        // Calls the request method directly with the running server's host:port, skipping the
        // button and field.
        activity.getActivationStatus(StandIns.get().address, "ACT-1");
        StandIns.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Activation refused: no licence server stands behind this stand-in", customToastText());
        assertNull(PreferenceManager.getActivationCode(activity));
    }

    @Test
    public void errorsWithDataShowTheMessageAndAReplyThatIsNotJsonIsOnlyLogged() throws Exception {
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        // This server answers every request with this "errors" body.
        activity.getActivationStatus(StandIns.replying(200, "{\"status\":\"errors\",\"msg\":\"Code expired\",\"data\":{\"id\":\"7\",\"name\":\"User\","
                + "\"email\":\"user@example.com\",\"connector_id\":\"5\",\"base_url\":\"https://127.0.0.1\",\"logo\":\"\",\"mobile_logo\":\"\",\"ppi_id\":\"3\"}}"), "ACT-1");
        StandIns.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Code expired", customToastText());
        assertNull(PreferenceManager.getActivationCode(activity));

        // The toast from the first reply is still the latest one, so this step waits on the debug
        // log line instead of a toast.
        activity.getActivationStatus(StandIns.replying(200, "Not JSON"), "ACT-1");
        StandIns.await(() -> ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("Not JSON")));
    }

    @Test
    public void activatedDeviceGoesStraightToSplash() {
        Context context = RuntimeEnvironment.getApplication();
        // Both values are stored before the activity is built, which the test expects to redirect
        // it during setup.
        PreferenceManager.setActivationCode(context, "ACT-1");
        PreferenceManager.setIp(context, "127.0.0.1");
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();

        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}

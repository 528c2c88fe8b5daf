/*
 * Tests of the preference store. Login credentials must count as available only while every one of
 * seven keys is set, and clearing must empty the preference file, including keys outside that
 * seven.
 */
package com.jalredex.ppi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {
    /**
     * Each test starts from Robolectric's fresh application, so preferences begin empty.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void setLoginKeys() {
        PreferenceManager.setEmail(context, "user@example.com");
        PreferenceManager.setId(context, "7");
        PreferenceManager.setPPiId(context, "3");
        PreferenceManager.setLogo(context, "logo");
        PreferenceManager.setBaseUrl(context, "http://127.0.0.1");
        PreferenceManager.setConnectorId(context, "5");
        PreferenceManager.setToken(context, "");
    }

    @Test
    public void loginNeedsAllSevenKeys() {
        setLoginKeys();
        assertTrue(PreferenceManager.areLoginCredentialsAvailable(context));

        // Setting just one of the seven keys to null must be enough to make the check false.
        PreferenceManager.setConnectorId(context, null);
        assertFalse(PreferenceManager.areLoginCredentialsAvailable(context));
    }

    @Test
    public void clearRemovesEveryKey() {
        setLoginKeys();
        PreferenceManager.setName(context, "User");
        PreferenceManager.setMobileLogo(context, "mobile");
        PreferenceManager.setIp(context, "127.0.0.1");
        PreferenceManager.setTempToken(context, "push-token");
        // Five more keys are added so the clear is shown to reach beyond the seven login keys.
        PreferenceManager.setActivationCode(context, "ACT-1");

        PreferenceManager.clearLoginCredentials(context);

        // Reading the "myPreffs_cs" file directly counts every key left, not only those that have
        // getters.
        assertEquals(0, context.getSharedPreferences("myPreffs_cs", Context.MODE_PRIVATE).getAll().size());
    }
}

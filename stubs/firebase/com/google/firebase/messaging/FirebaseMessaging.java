/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which no registry here serves; it is
 * compiled with the app. Only what the app calls: the device's push token, a random one made once
 * and kept for as long as the app runs.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = new BigInteger(160, new SecureRandom()).toString(36);

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}

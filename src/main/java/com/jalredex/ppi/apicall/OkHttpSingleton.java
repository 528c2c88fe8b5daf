package com.jalredex.ppi.apicall;

import okhttp3.OkHttpClient;

/**
 * Holds the app's one OkHttpClient, so every call shares its connection pool and threads.
 */
public class OkHttpSingleton {
    private static OkHttpSingleton instance;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronized so two first callers on different threads cannot make two clients.
     */
    public static synchronized OkHttpSingleton getInstance() {
        if (instance == null) {
            instance = new OkHttpSingleton();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}

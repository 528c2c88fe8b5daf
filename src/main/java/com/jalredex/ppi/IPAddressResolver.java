package com.jalredex.ppi;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host name off the main thread and hands its address, or null when the name does not
 * resolve, to the listener on the main thread.
 */
public class IPAddressResolver extends AsyncTask<String, Void, String> {
    public interface IPAddressListener {
        void onIPAddressResolved(String ipAddress);
    }

    private final IPAddressListener listener;

    public IPAddressResolver(IPAddressListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... hosts) {
        try {
            // Needs at least one host and resolves only the first, giving its address as text,
            // such as 127.0.0.1.
            return InetAddress.getByName(hosts[0]).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String ipAddress) {
        // Runs on the main thread, so the listener may touch views; it must accept null.
        listener.onIPAddressResolved(ipAddress);
    }
}

/*
 * Starts stubs/StandInServer.java once per JVM as a child process and reads its first line for the
 * port. A daemon thread then copies every later output line into console, where tests look for
 * printed codes. It also offers one-response HTTPS servers, preferences for an activated device,
 * and a wait loop that drives the main looper.
 */
package com.jalredex.ppi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/**
 * Runs stubs/StandInServer.java on a free port, as README starts it, once for all tests, and keeps
 * what it prints.
 */
final class StandIns {
    /**
     * Created by the first get() and reused by every test in the JVM.
     */
    private static StandIns running;
    /**
     * CopyOnWriteArrayList lets the reader thread add lines while tests clear or stream the list.
     */
    final List<String> console = new CopyOnWriteArrayList<>();
    final String address;

    static synchronized StandIns get() throws IOException {
        if (running == null) {
            running = new StandIns();
        }
        return running;
    }

    private StandIns() throws IOException {
        // The same Java that runs the tests launches the server from its source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The argument 0 lets the server pick the port. Merging stderr puts a startup failure into
        // the first line and so into the assertion message.
        Process process = new ProcessBuilder(java, "stubs/StandInServer.java", "0").redirectErrorStream(true).start();
        // The shutdown hook ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the server prints its first line.
        String line = out.readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.startsWith("listening on "));
        address = "127.0.0.1:" + line.substring("listening on ".length());
        // A daemon thread drains the rest of the output so the child never blocks on a full pipe,
        // and it does not keep the JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(console::add));
        reader.setDaemon(true);
        reader.start();
    }

    /** The preferences of a device that was activated against this account stand-in. */
    void activate(Context context) {
        PreferenceManager.setActivationCode(context, "ACT-1");
        PreferenceManager.setIp(context, "127.0.0.1");
        PreferenceManager.setBaseUrl(context, "https://" + address);
        PreferenceManager.setEmail(context, "user@example.com");
        PreferenceManager.setId(context, "7");
        PreferenceManager.setName(context, "User");
        PreferenceManager.setPPiId(context, "3");
        PreferenceManager.setConnectorId(context, "5");
        // Both logo URLs point at this server, so Picasso can load them.
        PreferenceManager.setLogo(context, "https://" + address + "/logo.png");
        PreferenceManager.setMobileLogo(context, "https://" + address + "/mobile_logo.png");
    }

    /**
     * Starts a server on a free port, with the stand-in's certificate (pom.xml), that answers every
     * request with this status and body; returns its address.
     */
    static String replying(int status, String body) throws Exception {
        // Port 0 picks a free loopback port, and backlog 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // TLS uses the JVM's default SSLContext, so its default key material serves the
        // certificate.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, and the same bytes are written for every path and
            // method.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds; fails after a generous bound. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idle plus 20 ms, about 20 seconds, pass before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last check after the loop, so a condition met on the final round still passes.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}

/*
 * Stand-in for the app's two servers, which can't be had here; it runs on the JDK's own HTTPS
 * server, on 127.0.0.1, with the self-signed certificate in stubs/standin.p12 (password standin;
 * for 127.0.0.1 and localhost), which the tests' JVM trusts (pom.xml):
 * - the activation server (GET /index.php?app_activation_code=...): activation is a licence check,
 *   and this stand-in refuses every code;
 * - the account's server at base_url: password login (path=api&method=register), OTP login
 *   (path=user&method=loginotp makes a one-time code and prints it here in place of the e-mail;
 *   path=user&method=verifyotp checks it) for the accounts in stubs/accounts.txt, and a
 *   placeholder image for any *.png path (the logo).
 * Start from the project's root: java stubs/StandInServer.java [port]  (443 when none is given;
 * 0 takes a free one). It prints "listening on <port>" once it serves.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(Path.of("stubs", "accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2 && !line.startsWith("#")) {
                passwords.put(account[0], account[1]);
            }
        }
        char[] password = "standin".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(Path.of("stubs", "standin.p12").toFile(), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String method = String.valueOf(query.get("method"));
        String reply;
        if (exchange.getRequestURI().getPath().endsWith(".png")) {
            send(exchange, 200, "image/png", logo());
            return;
        } else if (query.containsKey("app_activation_code")) {
            reply = json("status", "errors", "msg", "Activation refused: no licence server stands behind this stand-in");
        } else if (method.equals("register")) {
            String password = passwords.get(fields.get("email"));
            reply = json("status", password != null && password.equals(fields.get("password")) ? "Success" : "Wrong email or password");
        } else if (method.equals("loginotp")) {
            String email = query.get("email");
            if (passwords.containsKey(email)) {
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, code);
                System.out.println("OTP for " + email + ": " + code);
                reply = json("success", "success");
            } else {
                reply = json("success", "Unknown email");
            }
        } else if (method.equals("verifyotp")) {
            String email = fields.get("email");
            boolean right = email != null && fields.get("otp") != null && codes.remove(email, fields.get("otp"));
            reply = json("status", right ? "Success" : "Wrong or expired OTP");
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Name-value pairs of a query string or a form body; an empty map for anything else. */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.startsWith("{")) {
            for (String pair : text.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** A JSON object of the given names and values; the values are this file's own plain words. */
    private static String json(String... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.append(i > 0 ? "," : "").append('"').append(namesAndValues[i]).append("\":\"").append(namesAndValues[i + 1]).append('"');
        }
        return json.append('}').toString();
    }

    /** The placeholder logo: one solid orange square. */
    private static byte[] logo() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xEF6C00));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

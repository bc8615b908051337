/*
 * Starts the stand-ins for the servers the app talks to, on this machine: the app's own server
 * (AppServer: REST on 7772, token swap, socket.io on 7771) and the Spotify Web API (SpotifyWebApi,
 * on 443). The JVM is told by -Djdk.net.hosts.file that their host names are 127.0.0.1.
 * Surefire creates this JUnit listener once per test run, which starts them for the whole run.
 */
package com.selnebex.music.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.runner.notification.RunListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers extends RunListener {
    static final String DIR = "stubs/";
    private static boolean started;

    public StubServers() throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        SpotifyWebApi spotify = new SpotifyWebApi(https(443, DIR + "stub-servers.p12", "stubpass"));
        new AppServer(https(7772, DIR + "stub-servers.p12", "stubpass"), spotify);
        started = true;
    }

    /** A started HTTPS server on 127.0.0.1 that presents the certificate in this PKCS12 keystore. */
    public static HttpsServer https(int port, String keystore, String storePassword) throws Exception {
        char[] password = storePassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** The lines of a tab-separated data file in stubs/server, without its comment lines. */
    static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + "server/" + name), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) rows.add(line.split("\t"));
        }
        return rows;
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static JSONObject error(String msg) {
        return new JSONObject(Map.of("msg", msg));
    }
}

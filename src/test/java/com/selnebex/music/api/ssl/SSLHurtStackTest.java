/*
 * Checks the pinned trust from end to end. A request to the app server gets an HTTP status back. A
 * server on another port, with a newly generated self-signed certificate for the same host name,
 * fails the TLS handshake.
 */
package com.selnebex.music.api.ssl;

import static com.selnebex.music.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.selnebex.music.stubs.StubServers;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

@RunWith(RobolectricTestRunner.class)
public class SSLHurtStackTest {

    private static StringRequest get(String url) {
        return new StringRequest(Request.Method.GET, url, null, null);
    }

    @Test
    public void trustsTheAppServersCertificateOnly() throws Exception {
        SSLHurtStack stack = new SSLHurtStack(app());
        // No token is sent, so 401 is expected; getting any status at all proves the handshake
        // passed.
        assertEquals(401, stack.performRequest(get("https://www.api-host.example:7772/api/getsongs/none"),
                new HashMap<>()).getStatusLine().getStatusCode());

        // The same host name behind another certificate.
        Path store = Files.createTempDirectory("other").resolve("other.p12");
        // keytool from the running JDK makes a new key pair on each run, so it can never match the
        // bundled certificate. The SAN matches the host name, so the failure comes from trust and
        // not from the host name check.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "other", "-keyalg", "RSA", "-dname", "CN=www.api-host.example",
                "-ext", "SAN=DNS:www.api-host.example", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "otherpass").inheritIO().start().waitFor();
        HttpsServer other = StubServers.https(7773, store.toString(), "otherpass");
        other.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            assertThrows(SSLHandshakeException.class,
                    () -> stack.performRequest(get("https://www.api-host.example:7773/"), new HashMap<>()));
        } finally {
            // Stopped in finally, so the port is freed even when the assertion fails.
            other.stop(0);
        }
    }
}

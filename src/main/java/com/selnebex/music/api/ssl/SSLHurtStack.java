/*
 * Builds Volley's URL-connection stack on a TLS socket factory whose trust store holds only the
 * certificate read from the raw resource. HTTPS handshakes succeed only with servers whose chain
 * that one certificate anchors.
 */
package com.selnebex.music.api.ssl;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;
import com.selnebex.music.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Volley's HurlStack whose HTTPS connections trust only the app server's certificate, shipped as
 * res/raw/certificate.
 */
public class SSLHurtStack extends HurlStack {

    public SSLHurtStack(Context context) {
        // The null URL rewriter leaves request URLs as they are. The factory is built right away,
        // so an unreadable or bad resource fails the constructor.
        super(null, socketFactory(context));
    }

    private static SSLSocketFactory socketFactory(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.certificate)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty keystore, which can then take the single
            // entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate of its own; null
            // randomness uses the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Every failure becomes unchecked, so the stack is never built with the platform's
            // default trust instead.
            throw new IllegalStateException("Cannot load the server certificate", e);
        }
    }
}

/*
 * Builds the sender's OkHttp client on the base timeouts and adds a TLS socket factory whose key
 * managers come from the client key store and whose trust managers are the JVM defaults. The key
 * store is read in the constructor, so a missing file or a wrong password fails construction with
 * an IllegalArgumentException naming the file.
 */
package com.calvirio.cdi.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTPS client that presents a client certificate. The key store is the PKCS12 file
 * cert/&lt;keyStoreName&gt;.p12 under integration.home (else the working directory); the server is
 * checked against the JVM's trust settings.
 */
public class OkHttpsCertClientWrap extends OkHttpsClientWrap {

    public OkHttpsCertClientWrap(int timeout, String keyStoreName, String keyPass, String storePass) {
        super(withClientCertificate(builder(timeout), keyStoreName, keyPass, storePass));
    }

    private static OkHttpClient.Builder withClientCertificate(OkHttpClient.Builder builder, String keyStoreName, String keyPass, String storePass) {
        File keyStoreFile = new File(new File(System.getProperty("integration.home"), "cert"), keyStoreName + ".p12");
        try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A null store password loads the file without checking its integrity.
            keyStore.load(in, storePass == null ? null : storePass.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A null key password becomes an empty one, so the key entry must then have no
            // password.
            keyManagerFactory.init(keyStore, keyPass == null ? new char[0] : keyPass.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the JVM's default trust store.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp takes the X509 trust manager alongside the socket factory, so one must be
            // among the defaults.
            X509TrustManager trustManager = (X509TrustManager) Arrays.stream(trustManagers)
                    .filter(X509TrustManager.class::isInstance).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no X509 trust manager"));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
            return builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            throw new IllegalArgumentException("load client certificate failed: " + keyStoreFile.getAbsolutePath(), e);
        }
    }
}

package com.jalrenix.app.activities;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The HTTPS host the update configuration's url points at: serves one APK file on 127.0.0.1 with
 * the certificate in update-host.p12 (made by keytool -genkeypair -keyalg RSA -validity 36500
 * -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12, password "updatehost"). The phone
 * trusts that certificate as it trusts a real host's: the JVM's default HTTPS socket factory,
 * which the app's HttpURLConnection uses, is set to one that knows it, and close() puts the old
 * one back.
 */
final class UpdateHost implements AutoCloseable {
    private static final char[] PASSWORD = "updatehost".toCharArray();

    private final HttpsServer server;
    private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
    final byte[] apk;

    /** Serves apk at /update.apk. */
    UpdateHost(byte[] apk) throws Exception {
        this.apk = apk;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = UpdateHost.class.getResourceAsStream("update-host.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/update.apk";
    }

    /** The file's SHA-256 in hex, as the configuration gives it. */
    String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.stop(0);
    }
}

// Self-signed certificates of the replacement servers (made by the JDK's keytool) and this JVM's trust in them.
package ru.gs.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A server gets a key store with a self-signed certificate ({@link #makeKeyStore}); {@link #trust} makes this JVM
 * trust it as a device trusts a certificate of a known authority: one trust store holds every certificate trusted so
 * far, read by the TLS clients made later (OkHttp, Smack) and by the JDK's default SSLContext (HttpsURLConnection,
 * nv-websocket-client), which is made anew from it.
 */
public final class Certificates {

    public static final String PASSWORD = "stubserver";

    private static KeyStore trusted;

    private Certificates() {
    }

    /** A new key store with a self-signed certificate under the alias for the name and SAN ("dns:…", "ip:…"). */
    public static File makeKeyStore(String alias, String name, String san) throws IOException {
        File dir = Files.createTempDirectory("stub-server").toFile();
        dir.deleteOnExit();
        File store = new File(dir, "server.jks");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + name, "-ext", "SAN=" + san,
                "-storetype", "JKS", "-keystore", store.getAbsolutePath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0) throw new IOException("keytool: " + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        store.deleteOnExit();
        return store;
    }

    /** Makes this JVM trust the key store's certificate (under the alias) beside those trusted before. */
    public static synchronized void trust(File keyStore, String alias) throws IOException {
        try {
            if (trusted == null) {
                trusted = KeyStore.getInstance("JKS");
                trusted.load(null, null);
            }
            trusted.setCertificateEntry(alias, load(keyStore).getCertificate(alias));
            File trustStore = new File(keyStore.getParentFile(), "trust.jks");
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trusted.store(out, PASSWORD.toCharArray());
            }
            trustStore.deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            // the default context was fixed at its first use (the app's start may use it): a new one reads this store
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Server sockets that present the key store's certificate. */
    public static SSLSocketFactory serverSockets(File keyStore) throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(keyStore), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(File keyStore) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }
}

/*
 * Builds an SSL socket factory and its matching trust manager for an HTTPS client. Any
 * certificates given are loaded into a fresh in-memory store, which takes the place of the system
 * trust store. An optional PKCS12 store supplies client keys for mutual TLS. Both feed one TLS
 * SSLContext, and a failure at any step surfaces as IllegalStateException.
 */
package cn.talrolor.lib.network.net.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS 设置.
 */
public class SslConfigFactory
{
    public static class SslConfig {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * @param certificates the server certificates to trust, or null for the system's trust store
     * @param keyStore     a client certificate key store (PKCS12), or null for none
     * @param password     the key store's password
     */
    public static SslConfig create(InputStream[] certificates, InputStream keyStore, String password) {
        try {
            KeyStore trusted = null;
            if (certificates != null) {
                trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) sets up an empty store; entries can only be added after it.
                trusted.load(null, null);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < certificates.length; i++) {
                    // Each certificate gets the alias ca0, ca1 and so on by its array index. An
                    // empty array leaves the store empty, so no server would be trusted.
                    trusted.setCertificateEntry("ca" + i, factory.generateCertificate(certificates[i]));
                }
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null store makes the factory use the system's default trust anchors.
            trust.init(trusted);
            KeyManager[] keys = null;
            if (keyStore != null) {
                // A null password becomes an empty char array, used both to open the store and to
                // unlock its keys.
                char[] secret = password == null ? new char[0] : password.toCharArray();
                KeyStore client = KeyStore.getInstance("PKCS12");
                client.load(keyStore, secret);
                KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyFactory.init(client, secret);
                keys = keyFactory.getKeyManagers();
            }
            SslConfig config = new SslConfig();
            // Takes the factory's first trust manager as an X509TrustManager. The same object goes
            // to the context, so the returned pair matches.
            config.trustManager = (X509TrustManager) trust.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            // Null keys means no client certificate is offered; the null SecureRandom lets the
            // provider pick its default.
            context.init(keys, new X509TrustManager[]{config.trustManager}, null);
            config.sslSocketFactory = context.getSocketFactory();
            return config;
        } catch (Exception e) {
            // The checked exceptions of every step are rethrown unchecked, with the cause kept.
            throw new IllegalStateException("SSL setup failed", e);
        }
    }
}

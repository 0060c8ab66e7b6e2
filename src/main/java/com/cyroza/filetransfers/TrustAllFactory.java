/*
 * Builds a TLS socket factory whose trust check accepts a server only when the leaf certificate of
 * its chain equals the one certificate passed in; client chains are not checked and no issuers are
 * advertised.
 */
package com.cyroza.filetransfers;

import android.net.http.SslCertificate;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory for a server whose self-signed certificate the user chose to trust: it accepts
 * that certificate alone.
 */
public class TrustAllFactory {

    public static SSLSocketFactory initFactory(SslCertificate trusted) throws NoSuchAlgorithmException, KeyManagementException {
        // Captured by the trust manager below; null when no certificate is given.
        final X509Certificate certificate = trusted == null ? null : trusted.getX509Certificate();
        TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // With a null captured certificate, equals is false, so every chain is rejected;
                // an empty or null chain is rejected as well.
                if (chain == null || chain.length == 0 || !chain[0].equals(certificate)) {
                    throw new CertificateException("Not the certificate the user trusted");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        SSLContext context = SSLContext.getInstance("TLS");
        // The custom trust manager replaces the default check for sockets made from this context.
        context.init(null, trustManagers, null);
        return context.getSocketFactory();
    }
}

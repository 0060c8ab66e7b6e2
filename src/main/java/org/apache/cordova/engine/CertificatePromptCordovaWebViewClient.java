/*
 * Replaces the Cordova WebView client's handling of TLS problems with user prompts. On a server
 * certificate error it shows a dialog naming the host; on approval it broadcasts the host and
 * saved certificate to this app's own package and lets the load continue, and on refusal or
 * dismissal it cancels the load. When a server asks for a client certificate it opens the system
 * KeyChain chooser on the UI thread and answers with the chosen key and chain.
 * CertificatePromptWebViewEngine installs this client.
 */
package org.apache.cordova.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.cyroza.ngfirewall.sslvpn.mobileapp.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import org.apache.cordova.LOG;

public class CertificatePromptCordovaWebViewClient extends SystemWebViewClient {

    private static final String TAG = "ConnectionPlugin";

    /**
     * Used to show dialogs, call KeyChain and post work to the UI thread.
     */
    private final Activity activity;

    public CertificatePromptCordovaWebViewClient(CertificatePromptWebViewEngine parentEngine, Activity activity) {
        super(parentEngine);
        LOG.e(TAG, "CertificatePromptCordovaWebViewClient()");
        this.activity = activity;
    }
    
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        LOG.e(TAG, "onReceivedSslError()");

        URI uri = null;
        try {
            uri = new URI(error.getUrl());
        } catch (URISyntaxException e) {
            // ignore
        }
        final String host = uri != null ? uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") : error.getUrl();

        final Context context =  activity.getApplicationContext();

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(context.getString(R.string.dialog_cert_title));
        // MessageFormat puts the host into the first placeholder of the message resource.
        dialog.setMessage(MessageFormat.format(context.getString(R.string.dialog_cert_message), host));

        final SslCertificate cert = error.getCertificate();
        dialog.setPositiveButton(context.getString(R.string.dialog_cert_proceed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                Intent intent = new Intent();
                // setPackage limits the broadcast to receivers in this app's own package;
                // saveState turns the certificate into a Bundle so it can travel as an extra.
                intent.setAction("com.cyroza.connection.trustCert");
                intent.setPackage(context.getPackageName());
                intent.putExtra("host", host);
                intent.putExtra("cert", SslCertificate.saveState(cert));
                context.sendBroadcast(intent);
                // The broadcast goes out before proceed, so receivers learn of the host and
                // certificate as the load resumes.
                handler.proceed();
            }
        });
        dialog.setNegativeButton(context.getString(R.string.dialog_cert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                handler.cancel();
            }
        });
        // closed with back or a tap outside: the page is not left waiting
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                handler.cancel();
            }
        });

        // If the dialog cannot be shown, the superclass handles the error instead, so the handler
        // still gets an answer.
        try {
            dialog.create().show();
        } catch (Exception e) {
            LOG.e(TAG, "Approval of the invalid certificate failed", e);
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Gets the client certificate.
     */
    @Override
    public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
        // The KeyChain chooser is started from the UI thread through the activity.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Offers RSA and DSA keys with no issuer, host or preselected alias filter; port
                // -1 means no port is given.
                KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
                    public void alias(final String alias) {
                        if (alias == null) {
                            // the chooser was closed without a certificate
                            request.cancel();
                            return;
                        }
                        try{
                            // Both KeyChain lookups block until the key and chain are returned for
                            // the chosen alias.
                            PrivateKey privateKey = KeyChain.getPrivateKey(activity, alias);
                            X509Certificate[] certificateChain = KeyChain.getCertificateChain(activity, alias);
                            request.proceed(privateKey, certificateChain);
                        } catch (KeyChainException e) {
                            Log.e(TAG, "onReceivedClientCertRequest error: "+ e.toString());
                        } catch (InterruptedException e) {
                            Log.e(TAG, "onReceivedClientCertRequest error: "+ e.toString());
                        }
                    }
                }, new String[]{"RSA", "DSA"}, null, null, -1, null);
            }
        });
    }
}

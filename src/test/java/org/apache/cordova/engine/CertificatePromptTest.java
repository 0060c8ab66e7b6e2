/*
 * Robolectric tests driving the Host harness through the WebView engine's certificate prompts. The
 * first test asks for a prompt on a page URL and answers the dialog with Proceed, Cancel or back.
 * It checks the reply given to the page and the broadcast carrying the trusted host and its
 * certificate. The second test feeds a client certificate request to the WebView client and
 * answers the KeyChain chooser through its response binder. Host.idle runs after each action so
 * queued work finishes before the assertions.
 */
package org.apache.cordova.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.security.IKeyChainAliasCallback;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyroza.ngfirewall.sslvpn.mobileapp.Host;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificatePromptTest {

    private final Host host = new Host();

    /**
     * The message is expected to name only host and port from the URL, without scheme or path.
     */
    private AlertDialog prompt() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The certificate of 127.0.0.1:8443 is not trusted. Proceed anyway?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void proceedBroadcastsTheTrustedHostAndCancelCancels() throws Exception {
        List<Intent> trusted = new ArrayList<>();
        // The receiver collects every trust broadcast, so the final count shows which answers sent
        // one.
        host.activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                trusted.add(intent);
            }
        }, new IntentFilter("com.cyroza.connection.trustCert"), Context.RECEIVER_NOT_EXPORTED);

        Host.Answer answer = host.promptCertificate("https://127.0.0.1:8443/portal");
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("proceed", answer.answer);
        assertEquals("127.0.0.1:8443", trusted.get(0).getStringExtra("host"));
        // The certificate travels as a Bundle under "cert"; restoring it must give an issued-to
        // common name equal to the host without the port.
        assertEquals("127.0.0.1", SslCertificate.restoreState(trusted.get(0).getBundleExtra("cert")).getIssuedTo().getCName());

        answer = host.promptCertificate("https://127.0.0.1:8443/portal");
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("cancel", answer.answer);

        // closed with back: the page is not left waiting
        answer = host.promptCertificate("https://127.0.0.1:8443/portal");
        prompt().cancel();
        Host.idle();
        assertEquals("cancel", answer.answer);
        // Only the Proceed answer may broadcast, so Cancel and back add nothing.
        assertEquals(1, trusted.size());
    }

    @Test
    public void aClientCertificateRequestOpensTheKeyChainChooserAndClosingItCancels() throws Exception {
        // The engine's view is the WebView whose shadow exposes the WebViewClient under test.
        WebView view = (WebView) host.webView().getEngine().getView();
        String[] answer = new String[1];
        // The request stub records only cancel, so the test can see whether the client cancelled;
        // the other callbacks do nothing.
        shadowOf(view).getWebViewClient().onReceivedClientCertRequest(view, new ClientCertRequest() {
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "127.0.0.1"; }
            public int getPort() { return 8443; }
            public void proceed(PrivateKey privateKey, X509Certificate[] chain) { }
            public void ignore() { }
            public void cancel() { answer[0] = "cancel"; }
        });
        Host.idle();
        // The client is expected to start the system KeyChain chooser rather than answer the
        // request itself.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());

        // the chooser answers with no alias when the user closes it
        IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias(null);
        // A null alias sent through the "response" binder must cancel the pending request.
        assertEquals("cancel", answer[0]);
    }
}

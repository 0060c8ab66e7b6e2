/*
 * Tests the TunnelManager plug-in against a loopback TLS server that plays the gateway. Before
 * each test the server's origin gets a session cookie, the tunnel manager is started so that its
 * status callback collects state changes, and the server's certificate is trusted through the
 * engine's prompt. createAndOpen then creates a tunnel and opens a local port; tests read the
 * status callback in the order the plug-in sends, so any unread result shifts the ones after it.
 */
package com.cyroza.portforwards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.webkit.CookieManager;

import com.cyroza.ngfirewall.sslvpn.mobileapp.Host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunnelManagerTest {

    /** What the tunnel server saw: each request line with its cookie. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Status line the server sends to a tunnel request; set before createAndOpen to make the
     * server refuse the tunnel.
     */
    private volatile String answer = "HTTP/1.1 200 OK";
    private Host.TlsServer server;
    private Host host;
    private Host.Callback status;
    private int tunnelId;

    @Before
    public void start() throws Exception {
        server = new Host.TlsServer(this::serve);
        // Set before the Host starts, so the tunnel and ping requests carry "session=abc", as the
        // tests expect.
        CookieManager.getInstance().setCookie("https://127.0.0.1:" + server.port(), "session=abc");
        host = new Host();
        status = host.call("TunnelManager", "start");
        host.trust("https://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Answers the tunnel request with a greeting in the same write, then echoes; answers pings. */
    private void serve(String requestLine, Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
        // A request without a cookie is recorded with "null" in its place.
        requests.add(requestLine + " " + headers.get("Cookie"));
        if (requestLine.startsWith("GET /sslvpn_api/ping")) {
            Host.TlsServer.respond(out, "200 OK", "", 0);
            return;
        }
        // Sends "HTTP/1.1 200 OK", an empty line and the 14-byte "SSH-2.0-test\r\n" in one write;
        // the test expects those 14 bytes after the head to reach the local client.
        out.write((answer + "\r\n\r\nSSH-2.0-test\r\n").getBytes(StandardCharsets.ISO_8859_1));
        in.transferTo(out);
    }

    private int createAndOpen() throws Exception {
        JSONObject create = new JSONObject().put("serverHost", "127.0.0.1").put("serverPort", server.port()).put("path", "/tunnel/7");
        // The create call answers with the tunnel id as its message, and the status callback
        // reports "connecting".
        tunnelId = Integer.parseInt(host.call("TunnelManager", "create", create).next().getMessage());
        assertEquals("connecting", new JSONObject(status.next().getMessage()).getString("state"));
        // Local port 0 leaves the choice of port to the tunnel, which reports it in the
        // "connected" status.
        host.call("TunnelManager", "open", new JSONObject().put("tunnelId", tunnelId).put("localPort", 0));
        JSONObject opened = new JSONObject(status.next().getMessage());
        assertEquals("connected", opened.getString("state"));
        return opened.getInt("port");
    }

    private String hasOpenSockets() throws Exception {
        String answer = host.call("TunnelManager", "hasOpenSockets", new JSONObject().put("tunnelId", tunnelId)).next().getMessage();
        // Besides its own answer, hasOpenSockets puts an OK result on the status callback; reading
        // it here keeps later status reads in step.
        assertEquals(PluginResult.Status.OK.ordinal(), status.next().getStatus());
        return answer;
    }

    @Test
    public void aTunnelForwardsALocalPortUntilClosed() throws Exception {
        int port = createAndOpen();
        try (Socket local = new Socket("127.0.0.1", port)) {
            // what the server sent with its 200 answer reaches the client first
            local.setSoTimeout(10000);
            assertEquals("SSH-2.0-test\r\n", new String(local.getInputStream().readNBytes(14), StandardCharsets.UTF_8));
            local.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            assertEquals("ping", new String(local.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
            // The tunnel request uses the method SSLVPN with the path given at create and the
            // cookie set for the server.
            assertTrue(requests.contains("SSLVPN /tunnel/7 HTTP/1.1 session=abc"));
            assertEquals("1", hasOpenSockets());
            // the keep-alive pings every 30 seconds while a connection is open
            Host.await(() -> requests.contains("GET /sslvpn_api/ping HTTP/1.1 session=abc"), 35);
        }

        Host.Callback close = host.call("TunnelManager", "close", new JSONObject().put("tunnelId", tunnelId));
        assertEquals(PluginResult.Status.OK.ordinal(), close.next().getStatus());
        assertEquals("disconnected", new JSONObject(status.next().getMessage()).getString("state"));
        // the last tunnel closed unbinds the service
        host.call("TunnelManager", "hasOpenSockets", new JSONObject().put("tunnelId", tunnelId));
        // Once unbound, the query fails on the status callback with its message JSON-quoted.
        assertEquals("\"Tunnelling Service not yet bound\"", status.next().getMessage());

        host.call("TunnelManager", "stop");
        // Stop ends the status callback, so its last result does not keep it.
        assertFalse(status.next().getKeepCallback());
    }

    @Test
    public void aServerWithAnotherCertificateThanTheTrustedOneGetsNoTunnelRequest() throws Exception {
        // Pins, for host and port, the first accepted issuer of the default trust manager; the
        // local port still opens, but the server records no request.
        host.trustAnotherCertificate("127.0.0.1:" + server.port());
        int port = createAndOpen();
        new Socket("127.0.0.1", port).close();
        awaitClosed(port);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void aServiceThatCannotBeBoundIsAnError() throws Exception {
        // Makes binding to TunnelService fail, so create answers -1 and the status callback
        // reports the error.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), TunnelService.class));
        JSONObject create = new JSONObject().put("serverHost", "127.0.0.1").put("serverPort", server.port()).put("path", "/tunnel/7");
        assertEquals("-1", host.call("TunnelManager", "create", create).next().getMessage());
        assertEquals("\"Could not create port forwarding service\"", status.next().getMessage());
    }

    /** Waits until the tunnel is dismantled: its local port no longer listens. */
    private static void awaitClosed(int port) throws Exception {
        // Each try opens a connection: an accepted one is closed and the check repeats, a refused
        // one ends the wait; Host.await gives up after 10 seconds.
        Host.await(() -> {
            try (Socket again = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    @Test
    public void aRefusedTunnelStopsListeningAndUnknownActionsAreRefused() throws Exception {
        // With a 403 answer the server sees exactly one tunnel request, the tunnel stops
        // listening, and no socket stays open.
        answer = "HTTP/1.1 403 Forbidden";
        int port = createAndOpen();
        new Socket("127.0.0.1", port).close();
        awaitClosed(port);
        assertEquals(1, requests.size());
        assertEquals("0", hasOpenSockets());
        // An unknown action makes execute return false, which Host.call records as handled.
        assertFalse(host.call("TunnelManager", "bogus", new JSONObject()).handled);
    }
}

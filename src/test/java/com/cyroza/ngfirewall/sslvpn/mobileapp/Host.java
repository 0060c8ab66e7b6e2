package com.cyroza.ngfirewall.sslvpn.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Plays the app's web pages and the Android host in tests: starts MainActivity and calls its
 * plug-ins the way cordova.exec does.
 */
public class Host {

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    public CordovaWebView webView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
    }

    public CordovaPlugin plugin(String name) {
        return webView().getPluginManager().getPlugin(name);
    }

    /** The web view's JavaBridge thread, which runs cordova.exec calls, with a looper of its own. */
    private final Handler bridge = bridge();

    private static Handler bridge() {
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Calls a plug-in action as cordova.exec does, on the bridge thread, and waits until it returns. */
    public Callback call(String plugin, String action, Object... args) throws Exception {
        final Callback callback = new Callback();
        final JSONArray data = new JSONArray(args);
        final CountDownLatch done = new CountDownLatch(1);
        bridge.post(() -> {
            try {
                callback.handled = plugin(plugin).execute(action, data, callback);
            } catch (Exception e) {
                callback.error(e.toString());
            }
            done.countDown();
        });
        await(() -> done.getCount() == 0);
        return callback;
    }

    /** The self-signed key of the test servers, for 127.0.0.1. */
    public static KeyStore serverKey() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Host.class.getResourceAsStream("/server.p12")) {
            store.load(in, "password".toCharArray());
        }
        return store;
    }

    public static SSLContext serverTls() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverKey(), "password".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** A TLS server on loopback with the self-signed key, one thread a connection. */
    public static class TlsServer implements Closeable {
        public interface Handler {
            /** Answers one request; the headers' names are case-insensitive. */
            void handle(String requestLine, Map<String, String> headers, InputStream in, OutputStream out)
                    throws Exception;
        }

        private final ServerSocket socket;

        public TlsServer(Handler handler) throws Exception {
            socket = serverTls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                while (true) {
                    try {
                        Socket connection = socket.accept();
                        new Thread(() -> serve(handler, connection)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
        }

        private static void serve(Handler handler, Socket connection) {
            try (Socket closed = connection) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                String requestLine = readLine(in);
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon), line.substring(colon + 1).trim());
                }
                handler.handle(requestLine, headers, in, connection.getOutputStream());
            } catch (Exception e) {
                // the client went away
            }
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) throw new EOFException();
                if (c != '\r') line.append((char) c);
            }
            return line.toString();
        }

        /** Writes an HTTP response head; the connection closes after the body. */
        public static void respond(OutputStream out, String status, String headers, long length) throws Exception {
            out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        public int port() {
            return socket.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** What the page's SslErrorHandler was told. */
    public static class Answer extends SslErrorHandler {
        public volatile String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    /** The web view meets the test servers' certificate at the url: the engine shows its prompt. */
    public Answer promptCertificate(String url) throws Exception {
        WebView view = (WebView) webView().getEngine().getView();
        X509Certificate certificate = (X509Certificate) serverKey().getCertificate("server");
        Answer answer = new Answer();
        shadowOf(view).getWebViewClient().onReceivedSslError(view, answer,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), url));
        return answer;
    }

    /** The user trusts the test servers' certificate at the url through the engine's prompt. */
    public void trust(String url) throws Exception {
        promptCertificate(url);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The user trusted, for the host, a certificate that is not the test servers'. */
    public void trustAnotherCertificate(String host) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509Certificate other = ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
        activity.sendBroadcast(new Intent("com.cyroza.connection.trustCert").setPackage(activity.getPackageName())
                .putExtra("host", host).putExtra("cert", SslCertificate.saveState(new SslCertificate(other))));
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main looper, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10);
    }

    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
    }

    /** What the web page's callback receives: as in Cordova, nothing after a result that does not keep it. */
    public static class Callback extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        private boolean finished;
        public volatile boolean handled;

        public Callback() {
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            if (finished) return;
            finished = !result.getKeepCallback();
            results.add(result);
        }

        /** The next result, waiting for it while running the main looper. */
        public PluginResult next() throws InterruptedException {
            await(() -> !results.isEmpty());
            return results.poll();
        }

        public boolean isEmpty() {
            idle();
            return results.isEmpty();
        }
    }
}

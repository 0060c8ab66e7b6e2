package com.cyroza.ngfirewall.sslvpn.mobileapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Plays the app's web pages and the Android host in tests: starts MainActivity and calls its
 * plug-ins the way cordova.exec does.
 */
public class Host {

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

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
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            idle();
        }
        return callback;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main looper, until the condition holds. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
    }

    /** What the web page's callback receives. */
    public static class Callback extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        public volatile boolean handled;

        public Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next result, waiting for it while running the main looper. */
        public PluginResult next() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            PluginResult result;
            while ((result = results.poll(10, TimeUnit.MILLISECONDS)) == null) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no result");
                idle();
            }
            return result;
        }

        public boolean isEmpty() {
            idle();
            return results.isEmpty();
        }
    }
}

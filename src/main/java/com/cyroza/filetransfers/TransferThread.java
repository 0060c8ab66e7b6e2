/*
 * Holds what every transfer worker shares: the owning service, the transfer, and whether the
 * trust-all socket factory is used. startProgressUpdater runs a timer that, once a second, starts
 * an AsyncTask reporting progress to the service through setTransferred while the transfer is
 * TRANSFERRING. stopProgressUpdater cancels that timer. Each subclass supplies abort.
 */
package com.cyroza.filetransfers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public abstract class TransferThread {
    private static final String TAG = "Xfers.TransferThread";
    protected SSLSocketFactory trustAllFactory;
    protected TransferService parent;
    protected final Transfer transfer;
    protected boolean useTrustAllFactory;
    private Timer timer = null;
    private TimerTask timerTask = null;

    protected static final int BUFFER_SIZE = 8192;
    protected static final int PROGRESS_UPDATE_INTERVAL = 1000; // 1 second, in millis
    protected static final String HOST_HDR = "Host";
    protected static final String COOKIE_HDR = "Cookie";

    protected TransferThread(TransferService service, Transfer transfer, boolean useTrustAllFactory) {
        this.parent = service;
        this.transfer = transfer;
        this.useTrustAllFactory = useTrustAllFactory;
    }

    // Run a timer task to grab updated values from the transfer for progress updates
    void startProgressUpdater() {
        Log.d(TAG, "Starting Progress Updater");
        // The timer fires on its own thread, so each tick is posted to the main looper, and the
        // AsyncTask is started there.
        final Handler handler = new Handler(Looper.getMainLooper());
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        new ProgressUpdater().execute();
                    }
                });
            }
        };
        // The first tick runs at once (delay 0), then every 1000 ms.
        timer.schedule(timerTask, 0, PROGRESS_UPDATE_INTERVAL);
    }

    void stopProgressUpdater() {
        Log.d(TAG, "Stopping Progress Updater");
        // If the updater was never started, timerTask is null and nothing is cancelled; after a
        // cancel, the old Timer cannot be reused, so a restart builds a new one.
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();  // ends the timer's thread
        }
    }

    public abstract void abort(boolean aborted);

    private class ProgressUpdater extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Progress is reported only while TRANSFERRING, so ticks after a finish or abort send
            // nothing.
            if (transfer.getState() == TransferState.TRANSFERRING) {
                parent.setTransferred(transfer);
            }
            return null;
        }
    }

    static class NullHostNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }
}

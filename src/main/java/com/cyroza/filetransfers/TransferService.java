package com.cyroza.filetransfers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class TransferService extends IntentService {
    private static final String TAG = "Xfers.TransferService";
    private static final String HTTPS = "https";
    private static final int PING_INTERVAL = 30000;  // millis

    private static boolean initSuccessful = false;
    private URL cookieUrl;
    private String serverHost;
    private int serverPort;
    private boolean useTrustAllFactory = false;
    private SslCertificate trustedCert;
    private Map<String, TransferThread> transferThreads = new HashMap<String, TransferThread>();
    private final IBinder binder = new LocalBinder();
    private Timer timer = null;
    private TimerTask timerTask = null;

    private SSLSocketFactory trustAllFactory;
    private static PowerManager.WakeLock wakeLock;
    private static boolean keepAliveRunning = false;

    public TransferService() {
        super("TransferService");
    }

    public class LocalBinder extends Binder {
        public TransferService getService() {
            // Return this service instance so clients can call public methods
            return TransferService.this;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No-op
    }

    // Start and stop the Keep-Alive timer / task
    void startKeepAliveTask() {
        final Handler handler = new Handler();
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        new KeepAliveTask().execute();
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, PING_INTERVAL);
    }

    void stopKeepAliveTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();  // ends the timer's thread
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Extract the keys passed by the caller
        if (intent.getAction().equals("create")) {
            useTrustAllFactory = intent.getBooleanExtra("trustAllCerts", false);
            serverHost = intent.getStringExtra("serverHost");
            serverPort = intent.getIntExtra("serverPort", 0);
            trustedCert = SslCertificate.restoreState(intent.getBundleExtra("cert"));
            try {
                if (useTrustAllFactory && trustAllFactory == null) {
                    trustAllFactory = TrustAllFactory.initFactory(trustedCert);
                }
                // We need a URL to extract cookies for each host we access
                cookieUrl = new URL(HTTPS, serverHost, serverPort, "");
                initSuccessful = true;
            } catch (Exception e) {
                // On failure initSuccessful stays false
            }
        }
        return binder;
    }

    public boolean isInitialized() {
        return initSuccessful;
    }

    // The self-signed certificate the user trusted for the server, if any
    SslCertificate getTrustedCert() {
        return trustedCert;
    }

    // Launch a Download thread for a transfer
    public void download(Transfer tr) {
        beginTransfer();
        DownloadThread dl = new DownloadThread(this, tr, useTrustAllFactory);
        transferThreads.put(tr.getIdStr(), dl);
        (new Thread(dl)).start();
    }

    // Start an Upload thread for a transfer
    public void upload(UpTransfer tr, String vfsId, String destination, String csrfKey, String csrfToken) {
        beginTransfer();
        UploadThread up = new UploadThread(this, tr, useTrustAllFactory, vfsId, destination, csrfKey, csrfToken);
        transferThreads.put(tr.getIdStr(), up);
        (new Thread(up)).start();
    }

    // Start the service keep-alive and wake lock if it is not already running
    private void beginTransfer() {
        if (!keepAliveRunning) {
            // Start keep alive so we'll keep the VPN alive while we transfer
            startKeepAliveTask();
            keepAliveRunning = true;
            Log.i(TAG, "Transfer keep-alive started");
            acquireWakeLock();
            Log.d(TAG, "Wake lock acquired");
        }
    }

    // Gain a transfer-specific wake lock that will allow us to transfer in standby mode
    private void acquireWakeLock() {
        Context ctx = getApplicationContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Acquire a partial lock, which keeps the CPU running while transferring
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CudaLaunchTransferManagerWakeLock");
        wakeLock.acquire();
    }

    // Abort transfer and return the number of live transfer threads
    public int abort(Transfer transfer) {
        TransferThread th = transferThreads.remove(transfer.getIdStr());
        if (th != null) {
            th.abort(true);
        }
        checkKeepAlive();
        return transferThreads.size();
    }

    // Remove a finished or aborted transfer and notify TransferManager
    public void setStopped(Transfer transfer) {
        String id = transfer.getIdStr();
        TransferThread th = transferThreads.remove(id);
        if (th != null) {
            checkKeepAlive();
            Log.d(TAG, "Transfer " + id + " stopped");
            sendMessageToTransferManager(transfer);
        } else {
            Log.w(TAG, "setStopped: Couldn't find transfer handle for: " + id);
        }
    }

    // Notify TransferManager of progress on a running transfer
    public void setTransferred(Transfer transfer) {
        String id = transfer.getIdStr();
        TransferThread th = transferThreads.get(id);
        if (th != null) {
            Log.d(TAG, "Transfer " + id + " progress updated");
            sendMessageToTransferManager(transfer);
        } else {
            Log.w(TAG, "setTransferred: Couldn't find transfer handle for: " + id);
        }
    }

    private boolean isTransferring() {
        return (transferThreads.size() > 0);
    }


    /*
    Called after a thread removal.  If no more transfer threads are left running then
     stop the timer task and release the wake lock to allow the app to sleep normally.
     * */
    private void checkKeepAlive() {
        if (keepAliveRunning && !isTransferring()) {
            stopKeepAliveTask();
            keepAliveRunning = false;
            Log.i(TAG, "No more transfers, TransferService keep-alive stopped");
            wakeLock.release();
            Log.d(TAG, "Wake lock released");
        }
    }

    // Broadcast the transfer's TransferManager id under its message id
    private void sendMessageToTransferManager(Transfer transfer) {
        Intent intent = new Intent(transfer.getMessageId());
        intent.putExtra("transferId", transfer.getTransferManagerId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Accepts any host name; used together with the factory that accepts only the certificate
    // the user trusted for this server
    private static class NullHostNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    }

    /*
    The Keep-Alive task sends a ping to the server to keep the user's
       SSL-VPN session alive while we are transferring files.
    */
    private class KeepAliveTask extends AsyncTask<Void, Void, Void> {
        private static final String COOKIE_HDR = "Cookie";
        private static final String SET_COOKIE_HDR = "Set-Cookie";
        private static final String HOST_HDR = "Host";
        private static final String PING_API_PATH = "/sslvpn_api/ping";
        private static final String GET_METHOD = "GET";

        @Override
        protected Void doInBackground(Void... voids) {
            // Only run the keep-alive if there are active transfer threads
            if (!isTransferring()) {
                return null;
            }
            try {
                // Create a new connection object
                URL url = new URL(HTTPS, serverHost, serverPort, PING_API_PATH);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod(GET_METHOD);
                conn.setUseCaches(false);
                // Set the Host header explicitly
                conn.setRequestProperty(HOST_HDR, serverHost);

                // Grab cookies from cookieManager and set on each request
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(cookieUrl.toString());
                conn.setRequestProperty(COOKIE_HDR, cookie);
                if (useTrustAllFactory) {
                    conn.setSSLSocketFactory(trustAllFactory);
                    conn.setHostnameVerifier(new NullHostNameVerifier());
                }
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Non " + HttpURLConnection.HTTP_OK + " response for ping: " + responseCode + " - " + conn.getResponseMessage());
                    return null;
                }
                Log.d(TAG, HttpURLConnection.HTTP_OK + " response for ping");
                List<String> newCookies = conn.getHeaderFields().get(SET_COOKIE_HDR);
                if (newCookies == null) {
                    return null;
                }
                for (String cook : newCookies) {
                    cookieManager.setCookie(cookieUrl.toString(), cook);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in Keep Alive", e);
            }
            return null;
        }
    }
}

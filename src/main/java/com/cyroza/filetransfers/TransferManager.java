/*
 * Cordova plugin that lets the web layer download, upload, cancel, query, clear and open file
 * transfers, which a bound TransferService carries out. Each Transfer is kept in a map: downloads
 * are keyed by their URI string and uploads by the transfer's own manager id. Status JSON goes
 * back through a long-lived callback that the "start" action opens, and each change is also posted
 * as a notification. Self-signed certificates arrive by broadcast into a static map and are passed
 * to the service when it is bound. Uploads take two steps: startUpload opens a file picker, and
 * onActivityResult starts the upload.
 */
package com.cyroza.filetransfers;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyroza.ngfirewall.sslvpn.mobileapp.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferManager extends CordovaPlugin {
    /**
     * Request code for the file picker; onActivityResult handles only this code and hands every
     * other code to the superclass.
     */
    private static final int PICK_FILE_ACTIVITY_ID = 66;
    private static final String TAG = "Xfers.TransferManager";
    /**
     * Used both as the notification channel id and as the notification group id; sendNotification
     * creates the channel under this id on each call.
     */
    private static final String NOTIFICATION_GROUP_ID = "CudaLaunchTransferManager";
    /**
     * Package name passed to getIdentifier, so notification texts can be looked up by resource
     * name at runtime.
     */
    public final static String RESOURCE_BUNDLE_ID = "com.cyroza.ngfirewall.sslvpn.mobileapp";

    /**
     * Static and created lazily in sendNotification, so every plugin instance shares it.
     */
    private static NotificationManagerCompat notificationManager = null;

    private Context context;
    private DownloadManager downloadManager;

    private TransferServiceConnection transferServiceConnection;
    private TransferService transferService;
    /**
     * Volatile because the service connection callbacks write it while checkTransferService's wait
     * loop reads it; without volatile the loop might never see the change.
     */
    private volatile boolean bound = false;
    /**
     * Callback from the "start" action, kept open to push status JSON for any transfer; it is null
     * before start and after stop, and sendPluginResult then drops updates.
     */
    private CallbackContext callbackTransferStatusContext;
    /**
     * Keys differ by direction: the URI string for downloads, the transfer manager id for uploads;
     * localMessageReceiver and the JS actions must use the same key.
     */
    private final Map<String, Transfer> transfers = new HashMap<>();

    private IntentFilter trustCertFilter = new IntentFilter(
            "com.cyroza.connection.trustCert");
    /**
     * Static, so trusted certificates outlive this plugin instance; keys are the broadcast's
     * "host" extra, which checkTransferService matches as "host:port" or as a bare host.
     */
    private static Map<String, SslCertificate> trustedCerts = new HashMap<>();
    /**
     * Non-null only between "start" and "stop"; onPause, onResume and onDestroy touch the
     * registration only when it is set.
     */
    private BroadcastReceiver trustCertReceiver = null;

    /**
     * Caller of the pending upload, kept between startUpload opening the picker and
     * onActivityResult receiving its result.
     */
    private CallbackContext pickFileCallback = null;
    /**
     * Upload parameters saved by startUpload for onActivityResult, because the picker result
     * carries only the chosen file.
     */
    private Map<String, String> pickFileSettings = null;

    /**
     * States in which external storage cannot be read; startUpload refuses to open the picker in
     * any of them.
     */
    private static final List<String> STORAGE_UNAVAILABLE_STATES = Arrays.asList(
        Environment.MEDIA_NOFS, Environment.MEDIA_REMOVED,
        Environment.MEDIA_UNMOUNTABLE, Environment.MEDIA_UNMOUNTED);

    /**
     * The unreadable states plus read-only; startDownload refuses in any of them, because a
     * download must write.
     */
    private static final List<String> STORAGE_NOT_WRITABLE_STATES =
        new ArrayList<>(STORAGE_UNAVAILABLE_STATES);
    static {
        // Works only because the list was copied into an ArrayList; the fixed-size list from
        // Arrays.asList would throw UnsupportedOperationException on add.
        STORAGE_NOT_WRITABLE_STATES.add(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Application context, so receivers, service binding and toasts do not keep the activity
        // alive.
        context = cordova.getActivity().getApplicationContext();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // One connection object serves both bindService and unbindService; unbinding needs the
        // same instance.
        transferServiceConnection = new TransferServiceConnection();

        Log.i(TAG, "TransferManager initialized");
    }

    /**
     * Routes JS actions. "start" and "stop" are handled before any payload is read. Every other
     * action first reads "transferId" from the first object in data, and returning false for an
     * unknown action lets Cordova report it as invalid.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        if ("start".equals(action)) {
            Log.d(TAG, "TransferManager started");

            callbackTransferStatusContext = callbackContext;

            // Restores the certificate from the "cert" bundle extra and stores it under the "host"
            // extra, replacing any earlier certificate for that key.
            trustCertReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(
                            "com.cyroza.connection.trustCert")) {
                        String origin = intent.getStringExtra("host");
                        Log.i(TAG, "Trusting self-signed certificate for: "
                                + origin);
                        SslCertificate sslCert = SslCertificate.restoreState(intent
                                .getBundleExtra("cert"));
                        trustedCerts.put(origin, sslCert);
                    }
                }
            };
            // Not exported, so only broadcasts sent from within this app reach the receiver.
            ContextCompat.registerReceiver(context, trustCertReceiver,
                    trustCertFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            return true;
        }

        if ("stop".equals(action)) {
            Log.i(TAG, "TransferManager stopped");
            context.unregisterReceiver(trustCertReceiver);
            // Prevent onPause/onResume from touching a receiver that is no longer active
            trustCertReceiver = null;

            PluginResult result = new PluginResult(PluginResult.Status.OK);
            // Closes the JS status channel that "start" left open; no further status updates reach
            // the web layer until "start" is called again.
            result.setKeepCallback(false);
            callbackTransferStatusContext.sendPluginResult(result);
            callbackTransferStatusContext = null;

            return true;
        }

        String transferId;
        try {
            // Returns null when data is empty or the key is absent, so actions that need an id
            // check for null themselves; it throws only when the first element is not a JSON
            // object.
            transferId = getStringFromDTO(data, "transferId");
        } catch (JSONException ex) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.toString()));
            return true;
        }

        if ("status".equals(action)) {
            queryTransfer(callbackContext, transferId);
        } else if ("clear".equals(action)) {
            clearTransfer(callbackContext, transferId);
        } else if ("download".equals(action)) {
            // Download and upload read their own fields from data; the transferId read above is
            // not used by them.
            startDownload(callbackContext, data);
        } else if ("upload".equals(action)) {
            startUpload(callbackContext, data);
        } else if ("cancel".equals(action)) {
            cancelTransfer(callbackContext, transferId);
        } else if ("open".equals(action)) {
            openTransfer(callbackContext, transferId);
        } else {
            return false;
        }
        return true;
    }

    private void openTransfer(CallbackContext callbackContext, String id) {
        // Opening goes through DownloadManager, so it works only for downloads that
        // localMessageReceiver registered there on completion, which requires a known MIME type.
        Transfer transfer = transfers.get(id);
        if (transfer == null) {
            callbackContext.error("Transfer not found");
        } else {
            Long downloadManagerId = transfer.getDownloadManagerId();
            if(downloadManagerId == null) {
                showToast(R.string.unableToOpen);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                    downloadManager.getUriForDownloadedFile(
                        downloadManagerId),
                    downloadManager.getMimeTypeForDownloadedFile(
                        downloadManagerId));
                // NEW_TASK is required because the activity is started from the application
                // context, and the grant flag lets the viewer read the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(R.string.unableToOpen);
                    Log.w(TAG, "Cannot open file " + transfer.getLocalFileName());
                }
            }
        }
    }

    private void cancelTransfer(CallbackContext callbackContext, String id) {
        try {
            // A transfer can be cancelled only while the service is bound; otherwise the caller
            // gets an error and the transfer state is left as is.
            if (!bound) {
                callbackContext.error("TransferService not yet bound");
                return;
            } else if (id == null) {
                callbackContext.error("No ID provided");
                return;
            }
            Transfer transfer = transfers.get(id);
            if (transfer == null) {
                callbackContext.error("Transfer not found");
                return;
            } else {
                // When abort returns zero the plugin unbinds and clears bound, so the next
                // download or upload binds again through checkTransferService.
                int count = transferService.abort(transfer);
                if (count == 0) {
                    context.unbindService(transferServiceConnection);
                    Log.i(TAG, "TransferService unbound");
                    bound = false;
                }
            }

            // Order: refresh the notification, complete the caller's callback, then push the new
            // state to the "start" status channel.
            sendNotification(transfer);
            callbackContext.success();
            sendPluginResult(new PluginResult(
                PluginResult.Status.OK, transfer.toJSON()));
        } catch (JSONException ex) {
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.JSON_EXCEPTION,
                "JSON parse error: " + ex.toString()));
        }
    }

    private void startDownload(final CallbackContext callbackContext, JSONArray data) {
        // Downloads need writable storage, so the read-only state also blocks them, unlike
        // uploads.
        if (isExternalStorageInGivenState(STORAGE_NOT_WRITABLE_STATES)) {
            showToast(R.string.unableToStoreFile);
            Log.w(TAG, "Downloaded file can't be stored - the external " +
                  "storage isn't writable");
            return;
        }

        Transfer transfer = null;
        URL uri = null;
        try {
            // The URI string is both the download address and the map key, so a second download of
            // the same URI finds the first entry.
            String id = getStringFromDTO(data, "uri");
            if (id == null) {
                callbackContext.error("No ID provided");
                return;
            }
            uri = new URL(id);
            // A fresh Transfer is built before the existing entry is checked; if the existing one
            // is not active, this new object replaces it at the put below.
            transfer = new Transfer(uri, Transfer.TransferType.DOWNLOAD);

            Transfer t = transfers.get(id);
            if (t != null) {
                // An entry in UNINITIALIZED, INITIALIZED or TRANSFERRING state counts as active,
                // and the caller gets success without a new download; any other state goes on to
                // replace the entry.
                switch (t.getState()) {
                    case UNINITIALIZED:     // fall through
                    case INITIALIZED:       // fall through
                    case TRANSFERRING:
                        callbackContext.success();
                        return;
                }
            } else {
                // The local receiver is registered only when this URI has no entry yet.
                IntentFilter filter =
                    new IntentFilter(transfer.getMessageId());
                LocalBroadcastManager.getInstance(context).registerReceiver(
                    localMessageReceiver, filter);
            }
            transfers.put(id, transfer);

            // Binds the service if needed, passing this URI's host and port, and returns the
            // service's own initialized flag.
            boolean initialized = checkTransferService(uri);
            if (!initialized) {
                callbackContext.error("Could not create file transfer service");
                return;
            }
        } catch (JSONException ex) {
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.ERROR, ex.toString()));
            return;
        } catch (MalformedURLException ex) {
            callbackContext.error("Bad ID provided");
            return;
        }

        try {
            // Checks the fresh transfer's state, not the replaced one; only a transfer outside
            // these three states is handed to the service.
            switch (transfer.getState()) {
                case INITIALIZED:   // fall through
                case TRANSFERRING:  // fall through
                case FINISHED:
                    callbackContext.error("Download finished/already in progress");
                    return;
            }

            transferService.download(transfer);
            JSONObject json = transfer.toJSON();
            callbackContext.success();
            sendPluginResult(new PluginResult(
                PluginResult.Status.OK, json));
        } catch (JSONException ex) {
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.JSON_EXCEPTION,
                        "JSON parse error: " + ex.toString()));
        }
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        Activity activity = cordova.getActivity();
        // The upload starts only for this request code, an OK result, returned data, and settings
        // saved by startUpload; a cancelled picker falls to the branch below.
        if (requestCode == PICK_FILE_ACTIVITY_ID &&
            resultCode == Activity.RESULT_OK &&
            data != null &&
            pickFileCallback != null && pickFileSettings != null) {

            try {
                Uri uri = data.getData();
                String destination = pickFileSettings.get("destination");
                String id = pickFileSettings.get("uri");
                String vfsId = pickFileSettings.get("vfsId");
                String csrfKey = pickFileSettings.get("csrfKey");
                String csrfToken = pickFileSettings.get("csrfToken");
                URL appUrl = new URL(id);
                // OK with true tells the caller a file was chosen; the callback is not kept, so no
                // later result reaches it.
                PluginResult result = new PluginResult(
                    PluginResult.Status.OK, true);
                pickFileCallback.sendPluginResult(result);
                Log.d(TAG, id + " selected");
                // Relies on startUpload having bound the service before the picker opened, since
                // uploadFile calls transferService directly.
                uploadFile(appUrl, vfsId, destination, csrfKey, csrfToken, uri);
            } catch (MalformedURLException ex) {
                pickFileCallback.error("Bad ID provided");
            }
        } else if (requestCode == PICK_FILE_ACTIVITY_ID && pickFileCallback != null) {
            // the picker was closed without a file
            pickFileCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startUpload(final CallbackContext callbackContext, JSONArray data) {
        // Uploads only read local files, so read-only storage does not block them.
        if (isExternalStorageInGivenState(STORAGE_UNAVAILABLE_STATES)) {
            showToast(R.string.unableToOpenDir);
            Log.w(TAG, "Cannot open directory " +
                  Environment.getExternalStorageDirectory().getAbsolutePath());
            return;
        }

        String destination, id, vfsId, csrfKey, csrfToken;
        try {
            destination = getStringFromDTO(data, "destination");
            id = getStringFromDTO(data, "uri");
            vfsId = getStringFromDTO(data, "vfsId");
            csrfKey = getStringFromDTO(data, "csrfKey");
            csrfToken = getStringFromDTO(data, "csrfToken");
            // All five parameters are required; any missing key leaves a null and the whole
            // request is rejected.
            if (id == null || destination == null || vfsId == null ||
                csrfKey == null || csrfToken == null) {
                callbackContext.error("Missing parameters");
                return;
            }
            // Binds the service before the picker opens, so it is ready when onActivityResult
            // calls uploadFile.
            boolean initialized = checkTransferService(new URL(id));
            if (!initialized) {
                callbackContext.error("Could not create file transfer service");
                return;
            }
        } catch (JSONException ex) {
            callbackContext.error("Bad params provided");
            return;
        } catch (MalformedURLException ex) {
            callbackContext.error("Bad ID provided");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Overwrites any earlier pending pick, so only the latest startUpload caller receives the
        // picker result.
        pickFileCallback = callbackContext;
        pickFileSettings = new HashMap<>();
        pickFileSettings.put("destination", destination);
        pickFileSettings.put("uri", id);
        pickFileSettings.put("vfsId", vfsId);
        pickFileSettings.put("csrfKey", csrfKey);
        pickFileSettings.put("csrfToken", csrfToken);
        // Without this, Cordova would not route the picker result to this plugin's
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(
            intent, PICK_FILE_ACTIVITY_ID);
        // NO_RESULT with keepCallback leaves the JS callback open, so onActivityResult can still
        // answer on it later.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void uploadFile(
            URL uri,
            String vfsId,
            String destination,
            String csrfKey,
            String csrfToken,
            Uri fileUri) {
        UpTransfer transfer = new UpTransfer(uri, destination, fileUri, context);

        IntentFilter filter = new IntentFilter(transfer.getMessageId());
        LocalBroadcastManager.getInstance(context).registerReceiver(
                localMessageReceiver, filter);

        // Stored under the transfer's own manager id rather than the URI, so uploads and downloads
        // use different key schemes in the same map.
        transfers.put(transfer.getTransferManagerId(), transfer);
        transferService.upload(transfer, vfsId, destination, csrfKey, csrfToken);

        try {
            JSONObject json = transfer.toJSON();
            sendPluginResult(new PluginResult(
                PluginResult.Status.OK, json));
        } catch (JSONException ex) {
            sendPluginResult(new PluginResult(
                PluginResult.Status.JSON_EXCEPTION,
                        "JSON parse error: " + ex.toString()));
        }
    }

    private boolean checkTransferService(URL uri) {
        if (!bound) {
            Log.d(TAG, "Binding to TransferService");

            Intent intent = new Intent(context, TransferService.class);
            intent.setAction("create");
            String host = uri.getHost();
            int port = uri.getPort() == -1 ? 443 : uri.getPort();
            intent.putExtra("serverHost", host);
            intent.putExtra("serverPort", port);
            SslCertificate trustedCert = trustedCerts.get(host + ":" + port);
            if (trustedCert == null && port == 443) {
                trustedCert = trustedCerts.get(host);
            }
            boolean trustAllCerts = trustedCert != null;
            if (trustAllCerts) {
                Log.d(TAG, "Trusting self-signed cert");
            }
            intent.putExtra(
                "trustAllCerts", trustAllCerts);
            intent.putExtra("cert", SslCertificate.saveState(trustedCert));

            if (!context.bindService(
                    intent, transferServiceConnection, Context.BIND_AUTO_CREATE)) {
                return false;
            }

            // Spins until onServiceConnected sets bound; the waited flag only limits the log
            // message to one line.
            boolean waited = true;
            while (!bound) {
                if (waited) {
                    Log.d(TAG, "Waiting to bind to service...");
                    waited = false;
                }
            }
        }
        // Also reached when already bound, so every caller gets the service's current initialized
        // state.
        return transferService.isInitialized();
    }

    private boolean isExternalStorageInGivenState(List<String> states) {
        String state = Environment.getExternalStorageState();
        return states.contains(state);
    }

    private void showToast(int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
    }

    /**
     * A null id returns an array of every transfer. An unknown id returns an empty JSON object
     * rather than an error.
     */
    private void queryTransfer(CallbackContext callbackContext, String id) {
        try {
            if (id == null) {
                Log.d(TAG, "Querying progress of all transfers");

                JSONArray array = new JSONArray();
                for (Map.Entry<String, Transfer> entry : transfers.entrySet()) {
                    array.put(entry.getValue().toJSON());
                }
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK, array));
            } else {
                Transfer t = transfers.get(id);
                Log.d(TAG, "Querying progress of transfer: " + id);
                JSONObject json = (t == null) ? new JSONObject() : t.toJSON();
                callbackContext.sendPluginResult(
                        new PluginResult(PluginResult.Status.OK, json));
            }
        } catch (JSONException ex) {
            callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.JSON_EXCEPTION,
                        "JSON parse error: " + ex.toString()));
        }
    }

    /**
     * Removes only FINISHED or ABORTED transfers; an active transfer stays in the map, yet OK is
     * sent either way.
     */
    private void clearTransfer(CallbackContext callbackContext, String id) {
        if (id == null) {
            callbackContext.error("No ID provided");
        } else {
            Log.i(TAG, "Clearing transfer");
            synchronized (transfers) {
                Transfer transfer = transfers.get(id);
                if (transfer != null) {
                    if (transfer.getState() == TransferState.FINISHED ||
                            transfer.getState() == TransferState.ABORTED) {
                        transfers.remove(id);
                    }
                }
            }

            callbackContext.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK));
        }
    }

    /**
     * Reads only the first element of data; optString with a null fallback yields null when the
     * key is absent.
     */
    private String getStringFromDTO(JSONArray data, String key)
            throws JSONException {
        if (data.length() == 0) {
            return null;
        } else {
            JSONObject dto = data.getJSONObject(0);
            return dto.optString(key, null);
        }
    }

    /**
     * Every status update keeps the callback open so later updates can follow; updates are dropped
     * when "start" has not been called.
     */
    private void sendPluginResult(PluginResult result) {
        result.setKeepCallback(true);
        if (callbackTransferStatusContext != null) {
            callbackTransferStatusContext.sendPluginResult(result);
        }
    }

    /**
     * Handles the per-transfer local broadcasts; the "transferId" extra must equal the key the
     * transfer was stored under, or the message is ignored.
     */
    private BroadcastReceiver localMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("transferId");

            Transfer transfer = transfers.get(id);
            if (transfer != null) {
                //Do post processing of finished transfers
                if (transfer.getState() == TransferState.FINISHED &&
                    transfer.getType() == Transfer.TransferType.DOWNLOAD) {
                    File file = transfer.getLocalFile();
                    String mimeType = getMimeType(file);
                    if(mimeType != null) {
                        // Title and description are both the file name, the file is marked
                        // scannable by the media scanner, and DownloadManager's own notification
                        // is turned off because this plugin posts its own.
                        long downloadManagerId =
                            downloadManager.addCompletedDownload(
                                file.getName(),
                                file.getName(),
                                true,
                                mimeType,
                                file.getPath(),
                                file.length(),
                                false);
                        transfer.setDownloadManagerId(downloadManagerId);
                    }
                }

                sendNotification(transfer);

                try {
                    PluginResult result = new PluginResult(
                        PluginResult.Status.OK, transfer.toJSON());
                    sendPluginResult(result);
                } catch (JSONException ex) {
                    Log.w(TAG, ex);
                }
            }
        }
    };

    /**
     * Takes the extension from the file's URI and lowercases it, so "Report.PDF" becomes "pdf";
     * the result is null when MimeTypeMap does not know the extension.
     */
    private String getMimeType(File file){
        String extension = MimeTypeMap.getFileExtensionFromUrl(
            file.toURI().toString()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Builds a notification whose text resource is named by the transfer's resource prefix
     * followed by the state name; if no such string exists, nothing is posted.
     */
    private void sendNotification(Transfer transfer) {
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, NOTIFICATION_GROUP_ID);

        TransferState state = transfer.getState();
        String resourcePrefix = transfer.getResourcePrefix();
        int textId = context.getResources().getIdentifier(
            resourcePrefix + state.toString(),
            "string",
            RESOURCE_BUNDLE_ID);

        if(textId == 0) {
            Log.w(TAG, "Context identifier not found");
            return;
        }

        // A progress of -1 means no percentage is available, so the formatted byte count fills the
        // placeholder instead; 42 gives "42%" and a bar at 42 of 100.
        if(state == TransferState.TRANSFERRING) {
            int progress = transfer.getProgressPercentage();
            if (progress > -1) {
                String percentage = progress + "%";
                builder.setContentText(context.getString(textId, percentage));
                builder.setProgress(100, progress, false);
            } else {
                String bytesTransferred = Formatter.formatFileSize(
                    context, transfer.getBytesTransferred());
                builder.setContentText(context.getString(textId, bytesTransferred));
            }
        } else {
            builder.setContentText(context.getString(textId));
        }

        // Only FINISHED and ABORTED notifications are not ongoing, so the user can dismiss them;
        // all others stay pinned.
        if(state == TransferState.ABORTED || state == TransferState.FINISHED) {
            builder.setOngoing(false);

            if(state == TransferState.FINISHED &&
                    transfer.getType() == Transfer.TransferType.DOWNLOAD) {
                Long downloadId = transfer.getDownloadManagerId();
                if(downloadId != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                        downloadManager.getUriForDownloadedFile(
                            downloadId),
                        downloadManager.getMimeTypeForDownloadedFile(
                            downloadId));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent
                    // built the same way, and an explicit mutability flag is required on recent
                    // Android versions.
                    PendingIntent pending = PendingIntent.getActivity(context,
                        0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pending);
                }
            }
        } else {
            builder.setOngoing(true);
        }

        builder.setContentTitle(context.getString(R.string.transferFilename, transfer.getLocalFileName()));
        builder.setGroup(NOTIFICATION_GROUP_ID);
        //Reversed, most recent transfers first
        builder.setSortKey(String.format("%04d", 9999 - transfer.getId()));
        builder.setSmallIcon(R.drawable.cudalaunch_app_icon);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if(notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        // Low importance: progress updates arrive every second and must not sound
        notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_GROUP_ID,
            context.getString(R.string.transfers_channel), NotificationManager.IMPORTANCE_LOW));
        // Uses the transfer id as the notification id, so each update replaces that transfer's
        // earlier notification.
        notificationManager.notify(transfer.getId(), builder.build());
    }

    /**
     * Re-registers the certificate receiver that onPause unregistered, but only between "start"
     * and "stop".
     */
    @Override
    public void onResume(boolean multitasking) {
        if(trustCertReceiver != null) {
            ContextCompat.registerReceiver(context, trustCertReceiver,
                    trustCertFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        if(trustCertReceiver != null) {
            context.unregisterReceiver(trustCertReceiver);
        }
    }

    /**
     * Releases the local receiver, the service binding and the certificate receiver; the catch
     * covers a certificate receiver that is already unregistered, for example after onPause.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localMessageReceiver);
        if (bound) {
            context.unbindService(transferServiceConnection);
            bound = false;
        }
        if(trustCertReceiver != null) {
            try {
                context.unregisterReceiver(trustCertReceiver);
            } catch (IllegalArgumentException ex) {
                Log.i(TAG, "Broadcast receiver already unregistered (" +
                      ex.getMessage() + ")");
            }
        }
    }

    /**
     * Publishes the bound service to the plugin; on disconnect only bound is cleared, and
     * transferService keeps its last reference.
     */
    class TransferServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TransferService.LocalBinder binder =
                (TransferService.LocalBinder) service;
            // Assigned before bound is set, so a thread that sees bound as true through the
            // volatile read also sees this reference.
            transferService = binder.getService();
            bound = true;

            Log.i(TAG, "Connected to TransferService");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;

            Log.i(TAG, "Disconnected from TransferService unexpectedly");
        }
    }
}

package com.cyroza.unimobclient;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.apache.cordova.PluginResult.Status.NO_RESULT;
import static org.apache.cordova.PluginResult.Status.OK;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.cyroza.ngfirewall.sslvpn.mobileapp.R;
import com.cyroza.unimobclient.cudavpn.CudaVPNService;
import com.cyroza.unimobclient.cudavpn.helper.EAuthType;
import com.cyroza.unimobclient.cudavpn.helper.ELogLevel;
import com.cyroza.unimobclient.cudavpn.helper.LogMessageQueue;
import com.cyroza.unimobclient.cudavpn.profiles.VPNProfile;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNManager extends CordovaPlugin {

    //Request codes
    private static final int START_VPN_SERVICE = 230;
    private static final int STOP_VPN_SERVICE = 231;
    private static final String VPN_STATUS_DISCONNECTED = "Disconnected";
    private static final String TAG = "VPNManager";
    private static final int NOTIFICATION = 100;
    public static Context context;

    private VPNProfile mProfile;
    private String mProfilePassword;
    private String mProfileOneTimePassword;
    /**
     * -1 means no OTP type was supplied.
     */
    private int mProfileOtpType = -1;

    private boolean m_bIsServiceBound = false;
    private LogMessageQueue m_LogMessageQueue = null;

    // Messenger for communicating with service.
    private Messenger mServiceMessenger = null;
    // Target we publish for the service to send status messages to ServiceMessageHandler.
    private final Messenger mReplyMessenger = new Messenger(new ServiceMessageHandler(this));
    // Used to report VPN status changes to the web view
    public CallbackContext callbackVPNStatus = null;
    private static NotificationManager mNotificationManager;
    private static final String NOTIFICATION_ACTION = "dismiss";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The static helpers and receiver use this; the application context avoids holding the
        // activity in a static field.
        context = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if ("start".equals(action)) {

            this.callbackVPNStatus = callbackContext;

            // NO_RESULT with keepCallback holds the JS callback open, so later status updates can
            // reuse it.
            PluginResult pluginResult = new PluginResult(NO_RESULT);
            pluginResult.setKeepCallback(true);
            this.callbackVPNStatus.sendPluginResult(pluginResult);

            return true;
        }

        if ("stop".equals(action)) {

            PluginResult pluginResult = new PluginResult(OK);
            // keepCallback false lets Cordova release the JS status callback after this final
            // result.
            pluginResult.setKeepCallback(false);
            if (this.callbackVPNStatus != null) this.callbackVPNStatus.sendPluginResult(pluginResult);
            this.callbackVPNStatus = null;

            return true;
        }

        if ("connect".equals(action)) {

            final CallbackContext callback = callbackContext;

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    // Binding is asynchronous. mServiceMessenger stays null until
                    // onServiceConnected runs, which may be after the service start below.
                    doBindService();

                    //Ask for VPN permission if it hasn't been granted yet
                    Intent i = CudaVPNService.prepare(cordova.getActivity().getApplicationContext());

                    try {

                        setVPNProfileParams(data);

                    } catch (JSONException e) {

                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("state", "Failed");
                        } catch (JSONException e1) {

                        }

                        // On bad profile data, the status channel reports "Failed" and the connect
                        // call itself gets the JSON error text.
                        PluginResult pluginResult = new PluginResult(OK, obj);
                        pluginResult.setKeepCallback(true);
                        if (callbackVPNStatus != null) callbackVPNStatus.sendPluginResult(pluginResult);

                        callback.sendPluginResult(new PluginResult(ERROR, e.getMessage()));

                        return;

                    }

                    // A non-null intent means the user must still consent. The answer comes back
                    // through onActivityResult with START_VPN_SERVICE.
                    if (i != null) {

                        //Receive the result of the permission dialog
                        cordova.setActivityResultCallback(VPNManager.this);

                        cordova.getActivity().startActivityForResult(i, START_VPN_SERVICE);

                    } else {

                        // No consent is needed, so the service is started at once through the same
                        // path a granted dialog would take, with no data intent.
                        onActivityResult(START_VPN_SERVICE, Activity.RESULT_OK, null);
                    }

                    // OK is sent once the dialog is launched or the start is requested, not when
                    // the tunnel is up. Connection progress arrives only on callbackVPNStatus.
                    callback.sendPluginResult(new PluginResult(OK));

                }
            });

            return true;
        }

        if ("disconnect".equals(action)) {

            onActivityResult(STOP_VPN_SERVICE, Activity.RESULT_OK, null);

            callbackContext.sendPluginResult(new PluginResult(OK));

            return true;
        }

        return false;
    }

    @Override
    public void onResume(boolean multitasking) {

        if (this.m_LogMessageQueue == null) {
            this.m_LogMessageQueue = LogMessageQueue.getInstance(context);
        }

        m_LogMessageQueue.addMessage(ELogLevel.DEBUG, TAG, "==> onResume()");

        super.onResume(multitasking);

        m_LogMessageQueue.addMessage(ELogLevel.VERBOSE, TAG, "<== onResume()");
    }

    @Override
    public void onPause(boolean multitasking) {

        if (this.m_LogMessageQueue == null) {
            this.m_LogMessageQueue = LogMessageQueue.getInstance(context);
        }

        m_LogMessageQueue.addMessage(ELogLevel.DEBUG, TAG, "==> onPause()");

        super.onPause(multitasking);

        m_LogMessageQueue.addMessage(ELogLevel.VERBOSE, TAG, "<== onPause()");
    }

    @Override
    public void onDestroy() {

        if (this.m_LogMessageQueue == null) {
            this.m_LogMessageQueue = LogMessageQueue.getInstance(context);
        }

        m_LogMessageQueue.addMessage(ELogLevel.DEBUG, TAG, "==> onDestroy()");

        // Disconnect, unbind and notification cleanup happen only while a binding is held.
        if (m_bIsServiceBound) {

            // STOP_VPN_SERVICE is not matched explicitly in onActivityResult; like any request
            // code other than START_VPN_SERVICE, it falls into the final branch, which sends
            // MSG_DISCONNECT to the service if a Messenger is held.
            onActivityResult(STOP_VPN_SERVICE, Activity.RESULT_OK, null);

            doUnbindService();

            if (mNotificationManager != null) mNotificationManager.cancel(NOTIFICATION);
        }

        super.onDestroy();

        m_LogMessageQueue.addMessage(ELogLevel.VERBOSE, TAG, "<== onDestroy()");

        Log.v(TAG, "<== onDestroy()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == START_VPN_SERVICE && resultCode == Activity.RESULT_OK) {

            // When called directly rather than from the permission dialog, there is no data
            // intent, so a fresh one is used.
            if (data == null) {
                data = new Intent();
            }
            Intent intent = data;
            intent.setAction("start");
            intent.setClassName("com.cyroza.ngfirewall.sslvpn.mobileapp",
                    "com.cyroza.unimobclient.cudavpn.CudaVPNService");
            intent.putExtra("com.cyroza.ngfirewall.sslvpn.mobileapp.PROFILE", (Parcelable) mProfile);
            intent.putExtra("com.cyroza.ngfirewall.sslvpn.mobileapp.USERNAME", mProfile.getUsername());
            intent.putExtra("com.cyroza.ngfirewall.sslvpn.mobileapp.PASSWORD", mProfilePassword);

            // The OTP extra is added only when non-empty; setVPNProfileParams stores "" when "otp"
            // is absent.
            if (mProfileOneTimePassword != null && !mProfileOneTimePassword.isEmpty()) {
                intent.putExtra("com.cyroza.ngfirewall.sslvpn.mobileapp.OTP", mProfileOneTimePassword);
            }

            // OTPTYPE is always sent, as -1 when the profile gave no "otptype".
            intent.putExtra("com.cyroza.ngfirewall.sslvpn.mobileapp.OTPTYPE", mProfileOtpType);

            intent.putExtra("com.cyroza.ngfirewall.sslvpn.mobileapp.FILEPASSWORD", "");

            intent.putExtra("com.cyroza.ngfirewall.sslvpn.mobileapp.DISPLAYNAME", mProfile.getProfileName());
            context.startService(intent);
        } else if (requestCode == START_VPN_SERVICE && resultCode == Activity.RESULT_CANCELED) {

            JSONObject obj = new JSONObject();
            PluginResult pluginResult;

            try {

                obj.put("state", VPN_STATUS_DISCONNECTED);
                pluginResult = new PluginResult(OK, obj);


            } catch (JSONException e) {

                pluginResult = new PluginResult(ERROR);
            }

            pluginResult.setKeepCallback(true);
            if (callbackVPNStatus != null) callbackVPNStatus.sendPluginResult(pluginResult);

        } else {

            //If the service has not been bound it will be null
            try {
                // Null when binding has not completed or the service disconnected; in that case no
                // disconnect request is sent.
                if (mServiceMessenger != null) {
                    // Ask the service to disconnect
                    Message msg = Message.obtain(null, CudaVPNService.MSG_DISCONNECT);
                    mServiceMessenger.send(msg);
                }
            }

            catch (RemoteException e) {

                Log.d(TAG, "MSG_DISCONNECT - RemoteException: " + e.getMessage());

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bind this plugin to CudaVPNService.
     */
    void doBindService() {

        if (this.m_LogMessageQueue == null) {
            this.m_LogMessageQueue = LogMessageQueue.getInstance(context);
        }

        m_LogMessageQueue.addMessage(ELogLevel.DEBUG, TAG, "==> doBindService()");

        // Establish a connection with the service. We use an explicit
        // class name because we want a specific service implementation.
        m_bIsServiceBound = context.bindService(new Intent(context,
                        CudaVPNService.class), mConnection,
                Context.BIND_AUTO_CREATE);

        m_LogMessageQueue.addMessage(ELogLevel.VERBOSE, TAG, "<== doBindService()");
    }

    /**
     * Detach our existing connection.
     */
    void doUnbindService() {
        if (this.m_LogMessageQueue == null) {
            this.m_LogMessageQueue = LogMessageQueue.getInstance(context);
        }

        m_LogMessageQueue.addMessage(ELogLevel.DEBUG, TAG, "==> doUnbindService()");

        // If we have received the service, and hence registered with
        // it, then now is the time to unregister.
        try {

            if (mServiceMessenger != null) {

                // The MSG_UNREGISTER_CLIENT message carries the same replyTo as the
                // MSG_REGISTER_CLIENT message sent in onServiceConnected, so the service can
                // drop this registration.
                Message msg = Message.obtain(null, CudaVPNService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mReplyMessenger;
                mServiceMessenger.send(msg);
            }
        }
        catch (RemoteException e) {

            m_LogMessageQueue.addMessage(ELogLevel.ERROR, TAG, "doBindService - RemoteException: " + e.getMessage());
        }

        // Detach our existing connection.
        context.unbindService(mConnection);
        // Cleared so onDestroy does not stop and unbind a second time.
        m_bIsServiceBound = false;

        m_LogMessageQueue.addMessage(ELogLevel.VERBOSE, TAG, "<== doUnbindService()");
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This relies on doBindService having already set m_LogMessageQueue, because binding
            // is only started from there.
            m_LogMessageQueue.addMessage(ELogLevel.DEBUG, TAG, "==> onServiceConnected()");

            try {
                // The LocalBinder cast only works when the service runs in this process. Any
                // failure here, including a failed cast, is caught by the catch-all below, and
                // mServiceMessenger then stays null.
                CudaVPNService vpnService = ((CudaVPNService.LocalBinder)service).getService();
                // This is called when the connection with the service has been
                // established, giving us the object we can use to
                // interact with the service.  We are communicating with the
                // service using a Messenger, so here we get a client-side
                // representation of that from the raw IBinder object.

                mServiceMessenger = new Messenger(vpnService.GetMessengerBinding());

                // We want to monitor the service for as long as we are
                // connected to it.
                Message msg = Message.obtain(null, CudaVPNService.MSG_REGISTER_CLIENT);
                msg.replyTo = mReplyMessenger;
                mServiceMessenger.send(msg);
            }

            catch (Exception e) {

                m_LogMessageQueue.addMessage(ELogLevel.ERROR, TAG, "onServiceConnected - RemoteException: " + e.getMessage());
            }
            m_LogMessageQueue.addMessage(ELogLevel.VERBOSE, TAG, "<== onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            m_LogMessageQueue.addMessage(ELogLevel.DEBUG, TAG, "==> onServiceDisconnected()");

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mServiceMessenger = null;
            m_LogMessageQueue.addMessage(ELogLevel.VERBOSE, TAG, "<== onServiceDisconnected()");

        }
    };

    /**
     * Static so the alarm's PendingIntent can instantiate it. It only works through the static
     * mNotificationManager, which stays null until a notification has been shown in this process.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getAction() is assumed non-null; this receiver is only targeted with
            // NOTIFICATION_ACTION.
            if (intent.getAction().equals(NOTIFICATION_ACTION)) {
                if (mNotificationManager != null) mNotificationManager.cancel(NOTIFICATION);
            }
        }
    }

    /**
     * Only the first array element is read. An empty array leaves the previous profile and
     * credentials in place, and throws JSONException when there is none yet. Missing required
     * keys throw JSONException and leave mProfile partly filled.
     */
    public void setVPNProfileParams(JSONArray profile) throws JSONException {

        // Create a new VPN profile
        if (profile.length() > 0) {

            mProfile = new VPNProfile();
            mProfile.setUUID(UUID.randomUUID());
            mProfile.setAuthType(EAuthType.VPN2_AUTH_USER);

            JSONObject obj = profile.getJSONObject(0);

            //Profile
            mProfile.setProfileName(obj.getString("displayName"));
            mProfile.setUsername(obj.getString("username"));
            mProfile.setServerAddress(obj.getString("server"));

            //Settings
            mProfile.setTunnelEncryption(obj.getInt("encryption"));
            mProfile.setTunnelHash(obj.getInt("hash"));
            mProfile.setTunnelMode(obj.getInt("mode"));

            //Values
            mProfilePassword = obj.getString("password");

            // An absent "otp" becomes "" rather than null, so the previous call's OTP is never
            // carried over.
            if (obj.has("otp"))
                mProfileOneTimePassword = obj.getString("otp");
            else
                mProfileOneTimePassword = "";

            if (obj.has("otptype"))
                mProfileOtpType = obj.getInt("otptype");
            else
                mProfileOtpType = -1;
        } else if (mProfile == null) {
            throw new JSONException("No profile given");
        }
    }

    /**
     * Shows a heads-up notification that is dismissed after a short time
     *
     * @param titleID Title ID of notification string
     * @param messageID Message ID of notification string
     */
    private static void presentHeadsUpNotification(int titleID, int messageID) {
        // The channel is created on every call under this one id, so all notifications share it.
        String channelId = "com.cyroza.ngfirewall.sslvpn.mobileapp.vpnservice";

        // Load strings from resources
        String title = context.getString(titleID);
        String message = context.getString(messageID);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder notification = new Notification.Builder(context, channelId);

        NotificationChannel mChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mNotificationManager.createNotificationChannel(mChannel);

        // Create custom notification to force heads-up notification
        notification.setContentTitle(title);
        notification.setContentText(message);
        notification.setSmallIcon(R.drawable.ic_stat_notify_icon);
        notification.setOngoing(false);

        notification.setPriority(Notification.PRIORITY_MAX);
        // A non-empty pattern whose durations are all zero, so nothing actually vibrates.
        notification.setVibrate(new long[]{0L, 0L, 0L, 0L, 0L});

        // Every notification here uses id 100, so each one replaces the last. The dismiss receiver
        // and onDestroy cancel by that same id.
        mNotificationManager.notify(NOTIFICATION, notification.build());

        // Create alarm to dismiss notification after 4 seconds
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        notificationIntent.setAction(NOTIFICATION_ACTION);
        // Request code 0 and the same action yield an equal PendingIntent, so each new alarm
        // replaces the pending one and the 4-second countdown restarts.
        PendingIntent pendingDismiss = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // 4 * 1000 = 4000 ms after now on the elapsed-realtime clock; the WAKEUP type fires even
        // while the device sleeps.
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (4 * 1000), pendingDismiss);
    }

    private static class ServiceMessageHandler extends Handler {

        /**
         * A weak reference keeps the service-held Messenger from keeping the plugin alive.
         */
        private final WeakReference<VPNManager> mOwner;
        private final SparseArray<String> statusMessages = new SparseArray<String>();

        public ServiceMessageHandler(VPNManager owner) {

            this.mOwner = new WeakReference<>(owner);

            // Codes not listed here produce "Status error" with an ERROR result.
            statusMessages.put(CudaVPNService.STATUS_DISCONNECTED, VPN_STATUS_DISCONNECTED);
            statusMessages.put(CudaVPNService.STATUS_CONNECTING, "Connecting");
            statusMessages.put(CudaVPNService.STATUS_CONNECTED, "Connected");
            statusMessages.put(CudaVPNService.STATUS_RECONNECTED, "Connected");
            statusMessages.put(CudaVPNService.STATUS_RECONNECTING, "Reconnecting");
            statusMessages.put(CudaVPNService.STATUS_DISCONNECTING, "Disconnecting");
            statusMessages.put(CudaVPNService.STATUS_FAILED, "Failed");
        }

        @Override
        public void handleMessage(Message msg) {

            final VPNManager owner = this.mOwner.get();

            // Status messages arriving after "stop" cleared callbackVPNStatus, or after the plugin
            // was collected, are dropped.
            if (owner != null && owner.callbackVPNStatus != null) {

                int messageWhat = msg.what;

                String status = statusMessages.get(messageWhat);

                JSONObject obj = new JSONObject();
                PluginResult pluginResult;

                try {

                    if (status != null) {

                        obj.put("state", status);

                        Bundle bundle = msg.getData();

                        if(bundle != null) {

                            String errorMsg = bundle.getString("com.cyroza.cudavpn.ERRORMESSAGE");

                            if (errorMsg != null && !errorMsg.isEmpty()) {

                                obj.put("error_message", errorMsg);

                                // Exact text match; any other non-empty error gets the generic
                                // error message.
                                if (errorMsg.equals("Invalid Login or Password")) {
                                    presentHeadsUpNotification(R.string.notification_error_title, R.string.notification_auth_error);
                                }
                                else {
                                    presentHeadsUpNotification(R.string.notification_error_title,R.string.notification_error_message);
                                }
                            }
                        }

                        pluginResult = new PluginResult(OK, obj);

                        // These status notifications reuse id 100, so on disconnected, connected or
                        // reconnecting they replace an error notification shown just above.
                        // STATUS_RECONNECTED maps to Connected but shows no notification.
                        if (messageWhat == CudaVPNService.STATUS_DISCONNECTED) {
                            presentHeadsUpNotification(R.string.notification_status_title, R.string.notification_disconnected_message);
                        } else if (messageWhat == CudaVPNService.STATUS_CONNECTED) {
                            presentHeadsUpNotification(R.string.notification_status_title, R.string.notification_connected_message);
                        } else if (messageWhat == CudaVPNService.STATUS_RECONNECTING) {
                            presentHeadsUpNotification(R.string.notification_status_title,R.string.notification_reconnecting_message);
                        }

                    } else {

                        obj.put("state", "Status error");
                        pluginResult = new PluginResult(ERROR, obj);
                    }

                } catch (JSONException e) {

                    pluginResult = new PluginResult(ERROR);
                }

                // Keeps the status callback open for further updates.
                pluginResult.setKeepCallback(true);

                owner.callbackVPNStatus.sendPluginResult(pluginResult);
            }
        }
    }
}

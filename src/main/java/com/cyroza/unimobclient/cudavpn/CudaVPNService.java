/*
 * Runs one VPN tunnel for a profile. onStartCommand reads the profile and credentials from a
 * "start" intent, configures a VPN2Client and runs its DoConnect on a separate thread; the client
 * then reports back through the CB methods. CBTunnelReady turns the client's address, routes, DNS
 * servers and domain into a VpnService interface and records them in NetworkSettings, while
 * CBTerminated and CBFailed drop the client. Each status goes through sendStatus to the Messengers
 * registered with the handler behind GetMessengerBinding. Token prompts open BackGroundDialogs,
 * whose answer tokenEntered or notifyTokenLock stores for CheckNextToken.
 */
package com.cyroza.unimobclient.cudavpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.cyroza.unimobclient.cudavpn.helper.BackGroundDialogs;
import com.cyroza.unimobclient.cudavpn.helper.LogQueue;
import com.cyroza.unimobclient.cudavpn.helper.NetworkSettings;
import com.cyroza.unimobclient.cudavpn.profiles.VPNProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The VPN service: runs a VPN2Client for the profile VPNManager starts it with and reports each
 * status to the registered Messengers as the message codes VPNManager maps.
 */
public class CudaVPNService extends VpnService implements IVPN2ClientCallback {

    // Next token codes, read by BackGroundDialogs
    public static final int VPN2_CODE_NEXT_TOKEN = 110;
    public static final int VPN2_CODE_NEW_PIN = 111;
    public static final int VPN2_CODE_NEXT_TOKEN_NEW_PIN = 112;
    public static final int VPN2_CODE_OTP_REQUIRED = 113;
    public static final int VPN2_CODE_ACCEPT_NEW_PIN = 114;

    private static final String TAG = "CudaVPNService";
    /**
     * Every extra onStartCommand reads is this prefix plus a name, such as the prefix followed by
     * PROFILE; the starting intent must use the same keys.
     */
    private static final String EXTRA_PREFIX = "com.cyroza.ngfirewall.sslvpn.mobileapp.";

    // Messages from clients
    public static final int MSG_REGISTER_CLIENT = 0;
    public static final int MSG_UNREGISTER_CLIENT = 1;
    public static final int MSG_DISCONNECT = 201;

    // Statuses sent to clients
    public static final int STATUS_CONNECTING = 100;
    public static final int STATUS_CONNECTED = 101;
    public static final int STATUS_DISCONNECTING = 102;
    public static final int STATUS_DISCONNECTED = 103;
    public static final int STATUS_RECONNECTING = 104;
    public static final int STATUS_RECONNECTED = 105;
    public static final int STATUS_FAILED = 106;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Read and changed by the main-looper handler and by sendStatus; a Messenger registered twice
     * is stored twice and gets each status twice, and one unregister removes one copy.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * The handler runs on the main looper, so register, unregister and disconnect requests run on
     * the main thread whichever thread sent them.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_DISCONNECT:
                    // Without a client the request is ignored and no status is sent.
                    if (mClient != null) {
                        sendStatus(STATUS_DISCONNECTING, "Disconnecting", null);
                        mClient.DoTerminate("Disconnected by the user");
                    }
                    break;
            }
            return true;
        }
    }));

    private VPN2Client mClient;
    private ParcelFileDescriptor mInterface;
    private String mPassword;
    private String mDisplayName;
    /**
     * Answer to CheckNextToken: 0 while waiting, 1 when a token was entered, -1 when cancelled.
     */
    private volatile int mTokenState = 0;

    public class LocalBinder extends Binder {
        public CudaVPNService getService() {
            return CudaVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action and gets the base binding; any other action,
        // or none, gets the LocalBinder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    public IBinder GetMessengerBinding() {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the "start" action connects; a null intent or any other action just returns.
        if (intent != null && "start".equals(intent.getAction())) {
            VPNProfile profile = intent.getParcelableExtra(EXTRA_PREFIX + "PROFILE");
            mPassword = intent.getStringExtra(EXTRA_PREFIX + "PASSWORD");
            mDisplayName = intent.getStringExtra(EXTRA_PREFIX + "DISPLAYNAME");
            String otp = intent.getStringExtra(EXTRA_PREFIX + "OTP");
            int otpType = intent.getIntExtra(EXTRA_PREFIX + "OTPTYPE", -1);

            // Created here, on the main thread, so its callbacks are posted to the main looper
            final VPN2Client client = new VPN2Client(this, "debug");
            String server = profile.getServerAddress();
            // Splits host and port at the last colon: "vpn.example.com:8443" gives host
            // vpn.example.com and port 8443, and "vpn.example.com" gives port 443; a non-numeric
            // port throws NumberFormatException.
            int colon = server.lastIndexOf(':');
            client.ConnectSetTarget(colon < 0 ? server : server.substring(0, colon),
                    colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1)));
            client.TunnelSetMode(profile.getTunnelMode());
            client.TunnelSetEncryption(profile.getTunnelEncryption(), profile.getTunnelHash());
            client.TunnelSetLogin(intent.getStringExtra(EXTRA_PREFIX + "USERNAME"));
            client.TunnelSetPassword(mPassword);
            if (otp != null) {
                client.TunnelSetOneTimePassword(otp);
            }
            if (otpType != -1) {
                client.SetTunnelPasswordIsOneTime(otpType);
            }
            mClient = client;

            sendStatus(STATUS_CONNECTING, "Connecting to " + server, null);
            // DoConnect runs on its own thread so onStartCommand returns at once; its return value
            // is only logged.
            new Thread(new Runnable() {
                public void run() {
                    Log.d(TAG, "DoConnect: " + client.DoConnect());
                }
            }, "VPN2Client").start();
        }
        // The system does not restart the service after killing it, so no connection is rebuilt
        // without a new start intent.
        return START_NOT_STICKY;
    }

    /**
     * Sends a status to every registered client and to the log.
     */
    private void sendStatus(int what, String logText, String errorMessage) {
        LogQueue.logMessage(logText);
        // Walks backwards so that removing a client whose send failed skips no one: with [A, B, C]
        // and B failing at index 1, the list becomes [A, C] and index 0 still reaches A.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Message msg = Message.obtain(null, what);
            if (errorMessage != null) {
                Bundle bundle = new Bundle();
                bundle.putString("com.cyroza.cudavpn.ERRORMESSAGE", errorMessage);
                msg.setData(bundle);
            }
            try {
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                // the client is gone
                mClients.remove(i);
            }
        }
    }

    public void CBTunnelReady() {
        NetworkSettings settings = NetworkSettings.getInstance(this);
        settings.clear();
        Builder builder = new Builder();
        builder.setSession(mDisplayName);
        // A failed address lookup ends the address, route and DNS steps at that point; the builder
        // keeps what was added before, and establish still runs.
        try {
            String address = mClient.GetClientAddress();
            int mask = mClient.GetClientMask();
            builder.addAddress(InetAddress.getByName(address), mask);
            settings.addLine("Address: " + address + "/" + mask);
            String[] routes = mClient.GetClientRoutes();
            int[] routeMasks = mClient.GetClientRouteMasks();
            // Routes and masks pair by index, so routes[i] goes with routeMasks[i].
            for (int i = 0; i < routes.length; i++) {
                builder.addRoute(InetAddress.getByName(routes[i]), routeMasks[i]);
                settings.addLine("Route: " + routes[i] + "/" + routeMasks[i]);
            }
            for (String dns : mClient.GetClientDNSServers()) {
                builder.addDnsServer(InetAddress.getByName(dns));
                settings.addLine("DNS: " + dns);
            }
        } catch (IOException e) {
            Log.e(TAG, "Bad tunnel settings: " + e.getMessage());
        }
        String domain = mClient.GetClientDomain();
        if (domain != null && !domain.isEmpty()) {
            builder.addSearchDomain(domain);
            settings.addLine("Domain: " + domain);
        }
        mInterface = builder.establish();
        // Protecting the client's own socket keeps its traffic out of the VPN, so tunnel packets
        // don't loop back into the tunnel.
        protect(mClient.GetConnectionSocket());
        sendStatus(STATUS_CONNECTED, "Connected", null);
    }

    public void CBTerminated(final String msg) {
        // mInterface is null when the tunnel was never established; a failed close is only logged,
        // and the field is cleared anyway.
        if (mInterface != null) {
            try {
                mInterface.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the interface: " + e.getMessage());
            }
            mInterface = null;
        }
        mClient = null;
        sendStatus(STATUS_DISCONNECTED, "Disconnected: " + msg, null);
    }

    public void CBFailed(final String msg) {
        mClient = null;
        sendStatus(STATUS_FAILED, "Failed: " + msg, msg);
    }

    public void CBReconnecting(final int waitTime) {
        sendStatus(STATUS_RECONNECTING, "Reconnecting in " + waitTime, null);
    }

    public void CBReconnected(final String msg, final int error) {
        sendStatus(STATUS_RECONNECTED, "Reconnected: " + msg, null);
    }

    /**
     * A service has no activity task, so the dialog starts in a new task; a null PIN is passed as
     * an empty string.
     */
    public void CBNextToken(final int nextToken, final String pinToAccept, final String message) {
        LogQueue.logMessage(message);
        Intent intent = new Intent(this, BackGroundDialogs.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("nextToken", nextToken);
        intent.putExtra("pinToAccept", pinToAccept != null ? pinToAccept : "");
        startActivity(intent);
    }

    /**
     * Answers with the password from the start intent, or null if it had none.
     */
    public String CBNeedPassword(final String errorString) {
        return mPassword;
    }

    public int CheckNextToken() {
        return mTokenState;
    }

    /**
     * Sets the state back to waiting so that a previous answer is not read again for the next
     * prompt.
     */
    public void ClearToken() {
        mTokenState = 0;
    }

    /**
     * Called by BackGroundDialogs with the entered token, or "" when the prompt was cancelled.
     */
    public void tokenEntered(String token) {
        // The token is handed to the client before the state becomes 1, so a reader that sees 1
        // finds the token already set; a null or empty token counts as cancelled.
        if (token != null && !token.isEmpty()) {
            mClient.TunnelSetOneTimePassword(token);
            mTokenState = 1;
        } else {
            mTokenState = -1;
        }
    }

    /**
     * Called by BackGroundDialogs when the prompt was left unanswered.
     */
    public void notifyTokenLock() {
        // This is the same -1 as a cancel, so CheckNextToken can't tell an unanswered prompt from
        // a cancelled one.
        mTokenState = -1;
    }
}

/*
 * Tests the VPNManager plug-in end to end under Robolectric, with a plain loopback socket as the
 * gateway. Each test starts the plug-in, whose status callback first holds a NO_RESULT that keeps
 * it; later state changes arrive on it in order as JSON objects. connect plays the parts the host
 * would: it answers the VPN consent dialog, picks the service start out of the recorded ones and
 * hands it to CudaVPNService itself. Outcomes are read from the status callback, the notification
 * with id 100, the network settings and the log queue.
 */
package com.cyroza.unimobclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import com.cyroza.ngfirewall.sslvpn.mobileapp.Host;
import com.cyroza.unimobclient.cudavpn.CudaVPNService;
import com.cyroza.unimobclient.cudavpn.helper.BackGroundDialogs;
import com.cyroza.unimobclient.cudavpn.helper.LogQueue;
import com.cyroza.unimobclient.cudavpn.helper.NetworkSettings;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VPNManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Host.Callback status;
    /** The gateway: accepts one connection and holds it until closed. */
    private ServerSocket gateway;
    /**
     * Volatile because the accepting thread sets it and the test thread closes it.
     */
    private volatile Socket gatewayConnection;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port, and the backlog of one suits the single connection the gateway
        // accepts.
        gateway = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // Accepts only once; if closeGateway closes the socket first, accept fails and the
                // thread ends.
                gatewayConnection = gateway.accept();
            } catch (Exception e) {
                // closed
            }
        }).start();
        host = new Host();
        status = host.call("VPNManager", "start");
        PluginResult held = status.next();
        // The message is passed as the assertion's text so a failure shows what the plug-in sent.
        assertEquals(held.getMessage(), PluginResult.Status.NO_RESULT.ordinal(), held.getStatus());
        assertTrue(held.getKeepCallback());
    }

    @After
    public void closeGateway() throws Exception {
        gateway.close();
        // Null when no connection reached the gateway during the test.
        if (gatewayConnection != null) gatewayConnection.close();
    }

    private JSONObject profile(String server, String password) throws Exception {
        return new JSONObject().put("displayName", "Office").put("username", "ann").put("password", password)
                .put("server", server).put("encryption", 64).put("hash", 1).put("mode", 1);
    }

    /** Connects with the profile and plays the host: starts the service with VPNManager's intent. */
    private void connect(JSONObject profile) throws Exception {
        Host.Callback connect = host.call("VPNManager", "connect", profile);
        // The connect call itself answers OK before consent; the state changes come on the status
        // callback.
        assertEquals(PluginResult.Status.OK.ordinal(), connect.next().getStatus());
        answerConsent(Activity.RESULT_OK);
        Intent started;
        do {
            // bindService is recorded as a start too
            started = shadowOf(app).getNextStartedService();
        } while (!"start".equals(started.getAction()));
        // Flags 0 and start id 1; Robolectric records started services without running them, so
        // the test delivers this start to the bound instance.
        service().onStartCommand(started, 0, 1);
    }

    /** The user answers the VPN consent dialog. */
    private void answerConsent(int result) {
        Intent consent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // Hands the result to the activity as the consent screen would; RESULT_CANCELED plays a
        // refusal.
        shadowOf(host.activity).receiveResult(consent, result, null);
    }

    private CudaVPNService service() throws Exception {
        final CudaVPNService[] service = new CudaVPNService[1];
        // Binds to reach the service instance through its LocalBinder; the connection is never
        // unbound.
        app.bindService(new Intent(app, CudaVPNService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((CudaVPNService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Host.await runs the main looper, which delivers onServiceConnected.
        Host.await(() -> service[0] != null);
        return service[0];
    }

    private JSONObject nextStatus() throws Exception {
        PluginResult result = status.next();
        // Every status update must keep the callback, since Host.Callback drops all results after
        // one that does not.
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage());
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 100 is where the plug-in's status notification is expected; null means none is
        // showing.
        Notification notification = shadowOf(manager).getNotification(100);
        if (notification == null) return null;
        // a heads-up notification needs a channel of high importance; none would block it
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(notification.getChannelId()).getImportance());
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void stopReleasesTheStatusCallback() throws Exception {
        host.call("VPNManager", "stop");
        PluginResult released = status.next();
        assertEquals(PluginResult.Status.OK.ordinal(), released.getStatus());
        assertFalse(released.getKeepCallback());
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        connect(profile("127.0.0.1:" + gateway.getLocalPort(), "secret"));
        assertEquals("Connecting", nextStatus().getString("state"));
        assertEquals("Connected", nextStatus().getString("state"));
        assertEquals("The VPN is connected.", notificationText());
        assertTrue(NetworkSettings.getInstance(app).getContent().contains("Address: 10.254.0.2/24"));
        // LogQueue is static, so this reads the latest entry logged anywhere.
        assertEquals("Connected", LogQueue.mLogQueue.getLast().getMessage());

        host.call("VPNManager", "disconnect");
        assertEquals("Disconnecting", nextStatus().getString("state"));
        assertEquals("Disconnected", nextStatus().getString("state"));
        assertEquals("The VPN is disconnected.", notificationText());
    }

    @Test
    public void theGatewayClosingDisconnects() throws Exception {
        connect(profile("127.0.0.1:" + gateway.getLocalPort(), "secret"));
        nextStatus();
        assertEquals("Connected", nextStatus().getString("state"));
        // Closing the gateway's side of the connection is enough for the service to report
        // Disconnected.
        gatewayConnection.close();
        assertEquals("Disconnected", nextStatus().getString("state"));
    }

    @Test
    public void theNotificationIsDismissedByItsAlarm() throws Exception {
        connect(profile("127.0.0.1:" + gateway.getLocalPort(), "secret"));
        // Skips Connecting and Connected.
        nextStatus();
        nextStatus();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the earliest scheduled alarm's PendingIntent at once instead of waiting for its
        // time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Host.await(() -> notificationText() == null);
    }

    @Test
    public void aProfileWithoutServerFails() throws Exception {
        JSONObject profile = profile("x", "secret");
        // Without "server" the profile fails before any consent dialog: the status callback gets
        // Failed, then the connect call gets an error carrying the org.json message for a missing
        // key.
        profile.remove("server");
        Host.Callback connect = host.call("VPNManager", "connect", profile);
        assertEquals("Failed", nextStatus().getString("state"));
        PluginResult error = connect.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("\"No value for server\"", error.getMessage());

        // after stop, with no status callback, the connect call still gets its error
        host.call("VPNManager", "stop");
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.call("VPNManager", "connect", profile).next().getStatus());
    }

    @Test
    public void aServerWithNoListenerFails() throws Exception {
        int port = gateway.getLocalPort();
        // Closing the gateway first leaves the port with no listener, so the connection is refused
        // and the error message names that host and port.
        gateway.close();
        connect(profile("127.0.0.1:" + port, "secret"));
        assertEquals("Connecting", nextStatus().getString("state"));
        JSONObject failed = nextStatus();
        assertEquals("Failed", failed.getString("state"));
        assertEquals("Could not connect to 127.0.0.1:" + port, failed.getString("error_message"));
        assertEquals("The VPN connection failed.", notificationText());
    }

    @Test
    public void anEmptyPasswordFails() throws Exception {
        // An empty password fails after Connecting, with both an error message on the status and
        // its own notification text.
        connect(profile("127.0.0.1:" + gateway.getLocalPort(), ""));
        nextStatus();
        JSONObject failed = nextStatus();
        assertEquals("Invalid Login or Password", failed.getString("error_message"));
        assertEquals("Invalid login or password.", notificationText());
    }

    @Test
    public void refusedConsentReportsDisconnected() throws Exception {
        // Reads the connect call's own result; refusing consent then yields Disconnected, not
        // Failed.
        host.call("VPNManager", "connect", profile("127.0.0.1:" + gateway.getLocalPort(), "secret")).next();
        answerConsent(Activity.RESULT_CANCELED);
        assertEquals("Disconnected", nextStatus().getString("state"));
    }

    /** Connects with a one-time password asked for, and returns the prompt. */
    private ActivityController<BackGroundDialogs> tokenPrompt() throws Exception {
        // otptype 1 makes the connection ask for a one-time password.
        connect(profile("127.0.0.1:" + gateway.getLocalPort(), "secret").put("otptype", 1));
        assertEquals("Connecting", nextStatus().getString("state"));
        Intent[] started = new Intent[1];
        // Skips started activities until one carries the "nextToken" extra; the array lets the
        // lambda keep the last one it read.
        Host.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].hasExtra("nextToken"));
        // Robolectric records the started activity without launching it, so the test builds the
        // prompt from its intent; idle then lets the dialog show.
        ActivityController<BackGroundDialogs> prompt = Robolectric.buildActivity(BackGroundDialogs.class, started[0]).setup();
        Host.idle();
        TextView message = prompt.get().mAlert.findViewById(org.apache.cordova.R.id.message);
        assertEquals("Enter your one-time password:", message.getText().toString());
        return prompt;
    }

    @Test
    public void aTokenEnteredInThePromptConnects() throws Exception {
        AlertDialog alert = tokenPrompt().get().mAlert;
        ((EditText) alert.findViewById(com.cyroza.ngfirewall.sslvpn.mobileapp.R.id.token)).setText("123456");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The token typed into the prompt lets the connection go on to Connected.
        assertEquals("Connected", nextStatus().getString("state"));
    }

    @Test
    public void cancellingThePromptFails() throws Exception {
        tokenPrompt().get().mAlert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Token entry cancelled", nextStatus().getString("error_message"));
    }

    @Test
    public void leavingThePromptFails() throws Exception {
        tokenPrompt().pause();
        // Pausing the prompt activity counts as cancelling the token entry.
        assertEquals("Token entry cancelled", nextStatus().getString("error_message"));
    }
}

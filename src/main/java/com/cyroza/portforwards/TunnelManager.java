package com.cyroza.portforwards;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.http.SslCertificate;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhoneGap plug-in to redirect local I/O requests via an
 * app service on a local port through an SSL socket to a
 * server via a specified port.
 *
 */
public class TunnelManager extends CordovaPlugin
{
	private static final String TAG = "PortFwds.TunnelManager";

	private TunnelServiceConnection tunnelServiceConnection;
	private TunnelService tunnelService;
	private volatile boolean bound = false;
	private Context context;

	private CallbackContext callbackTunnelStatusContext;
	private static Map<String,SslCertificate> trustedCerts = new HashMap<String,SslCertificate>();
	private IntentFilter trustCertFilter = new IntentFilter("com.cyroza.connection.trustCert");
	private BroadcastReceiver trustCertReceiver = null;

	/**
	 * Called by PhoneGap when this plug-in is fired up. It is
	 * called once for this TunnelManager plug-in instance.
	 * @param cordova Inherited property from CordovaPlugin
	 * @param webView Inherited property from CordovaPlugin
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		this.context = cordova.getActivity().getApplicationContext();
		this.tunnelServiceConnection = new TunnelServiceConnection();
		
		Log.i(TAG, "TunnelManager initialized");
	}

	/**
	 * Controls port forwarding via the TunnelService.
	 * @param action API action to be executed
	 * @param args arguments sent to be by the PhoneGap app
	 * @param callbackContext
	 * 			this call's callback; start's is kept for passing tunnel statuses back to PhoneGap app
	 * @return false if action was not valid
	 */
	@Override
	public boolean execute (String action, JSONArray args, CallbackContext callbackContext)
	{
		if("start".equals(action))
		{
			Log.d(TAG, "TunnelManager started");
			
			// save TSC for future callbacks
			this.callbackTunnelStatusContext = callbackContext;

			trustCertReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals("com.cyroza.connection.trustCert"))
					{
						String certHost = intent.getStringExtra("host");
						Log.i(TAG, "Trusting self-signed certificate for: " + certHost);
						SslCertificate cert = SslCertificate.restoreState(intent.getBundleExtra("cert"));
						trustedCerts.put(certHost, cert);
					}
				}
			};
	        ContextCompat.registerReceiver(context, trustCertReceiver, trustCertFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			return true;
		}
		else if("stop".equals(action))
		{
			Log.i(TAG, "TunnelManager stopped");

			context.unregisterReceiver(trustCertReceiver);
			trustCertReceiver = null;

			// stop the TunnelManager
			PluginResult status = new PluginResult(PluginResult.Status.OK);
			status.setKeepCallback(false);
			this.callbackTunnelStatusContext.sendPluginResult(status);
			this.callbackTunnelStatusContext = null;
			return true;
		}

		PluginResult result;
		JSONObject jsonObj;

		try {
			jsonObj = args.getJSONObject(0);
		} catch (JSONException e) {
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "JSON parse error: " + e.toString());
			sendPluginResult(result);
			return true;
		}

		if("create".equals(action))
		{
			String forwardHost;
			int forwardPort;
			int tunnelId = -1;

			try {
				if(!bound)
				{
					Intent boundServiceIntent;

					Log.d(TAG, "Binding to TunnelService");

					boundServiceIntent = new Intent(context, TunnelService.class);
					boundServiceIntent.setAction("create");
					forwardHost = jsonObj.getString("serverHost");
					forwardPort = jsonObj.getInt("serverPort");
					boundServiceIntent.putExtra("forwardHost", forwardHost);
					boundServiceIntent.putExtra("forwardPort", forwardPort);

					SslCertificate trustedCert = trustedCerts.get(forwardHost + ":" + forwardPort);
					if (trustedCert == null && forwardPort == 443)
						trustedCert = trustedCerts.get(forwardHost);

					boolean trustAll = false;
					if (trustedCert != null) {
						Log.d(TAG, "Trusting self-signed cert");
						trustAll = true;
					}

					boundServiceIntent.putExtra("trustAllCerts", trustAll);
					boundServiceIntent.putExtra("cert", SslCertificate.saveState(trustedCert));

					// bind to the TunnelService, creating it if needed; no wait when it can't be bound
					if (!this.context.bindService(boundServiceIntent, tunnelServiceConnection, Context.BIND_AUTO_CREATE))
					{
						callbackContext.error(tunnelId);
						this.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Could not create port forwarding service"));
						return true;
					}

					boolean initMsg = true;
					
					while(!bound)
					{
						// wait until onServiceConnected() marks the service as bound
						if(initMsg)
						{
							Log.d(TAG, "Waiting to bind to service...");
							initMsg = false;
						}
					}
				}

				tunnelId = tunnelService.create(jsonObj.getString("path"));
				
				if(tunnelId < 0)
				{
					result = new PluginResult(PluginResult.Status.ERROR, "Could not create port forwarding service");
					callbackContext.error(tunnelId);
				}
				else
				{
					result = new PluginResult(PluginResult.Status.OK, this.getResultData("connecting", tunnelId));
					callbackContext.success(tunnelId);
				}
			} catch (JSONException e) {
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "JSON parse error: " + e.toString());
			}
			this.sendPluginResult(result);
		}
		else
		{
			if (!bound)
			{
				result = new PluginResult(PluginResult.Status.ERROR, "Tunnelling Service not yet bound");
				this.sendPluginResult(result);
			}
			else if("open".equals(action) || "close".equals(action) || "hasOpenSockets".equals(action))
			{
				int localPort;
				int tunnelId;
				int localPortResponse; // -1 for error, other for actual local port number

				try {
					tunnelId = jsonObj.getInt("tunnelId");
					
					if("open".equals(action))
					{
						localPort = jsonObj.getInt("localPort");
						localPortResponse = tunnelService.open(tunnelId, localPort);
						
						JSONObject resultData;
						
						if (localPortResponse > 0)
						{
							resultData = this.getResultData("connected", tunnelId);
							resultData.put("localhost", "127.0.0.1");
							resultData.put("port", localPortResponse);
						}
						else
						{
							resultData = this.getResultData("disconnected", tunnelId);
							resultData.put("msg", "Could not listen on port: " + localPort);
						}

						result = new PluginResult(PluginResult.Status.OK, resultData);
					}
					else if("close".equals(action))
					{
						int remainingTunnels = tunnelService.close(tunnelId);

						if(remainingTunnels == 0)
						{
							// unbind service to by this application instance to
							// allow service to safely be destroyed
							this.context.unbindService(this.tunnelServiceConnection);
							Log.i(TAG, "TunnelService unbound");
							this.bound = false;
						}
						
						callbackContext.success();
						result = new PluginResult(PluginResult.Status.OK, this.getResultData("disconnected", tunnelId));
					}
					else // hasOpenSockets
					{
						callbackContext.success(tunnelService.hasOpenSockets(tunnelId)
								? 1 : 0);
						result = new PluginResult(PluginResult.Status.OK);
					}
				} catch (JSONException e) {
					result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "JSON parse error: " + e.toString());
				}

				this.sendPluginResult(result);
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates an information message for callbacks
	 * @param opState the tunnelOp state
	 * @param forwardId the forwardingId associated with this operation (return value of create())
	 * @return a JSONObject with properties that match TunnelOp in PhoneGap app
	 * @throws JSONException
	 */
	private JSONObject getResultData(String opState, int forwardId) throws JSONException
	{
		JSONObject resultData = new JSONObject();
		resultData.put("state", opState);
		resultData.put("tunnelId", forwardId);
		
		return resultData;
	}

	/**
	 * sends updated TunnelOp status (opState) for TunnelPF
	 * @param status a plug-in error message we want to send
	 */
	private void sendPluginResult(PluginResult status)
	{
		// keep the callback for multiple messages during a tunnel process
		status.setKeepCallback(true);
		callbackTunnelStatusContext.sendPluginResult(status);
	}

	// ServiceConnection which handles binding to the TunnelService
	class TunnelServiceConnection implements ServiceConnection
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			TunnelService.LocalBinder binder = (TunnelService.LocalBinder) service;
			tunnelService = binder.getService();
			bound = true;

			Log.i(TAG, "Connected to TunnelService");
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			bound = false;
			Log.i(TAG, "Disconnected from TunnelService unexpectedly");
		}
	}

	@Override
	public void onResume(boolean multitasking) {

		if (trustCertReceiver != null)
			ContextCompat.registerReceiver(context, trustCertReceiver, trustCertFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		super.onResume(multitasking);
	}

	@Override
	public void onPause(boolean multitasking) {

		if (trustCertReceiver != null)
			context.unregisterReceiver(trustCertReceiver);
		super.onPause(multitasking);
	}

	@Override
	public void onDestroy() {

		if (trustCertReceiver != null) {
			try {
				context.unregisterReceiver(trustCertReceiver);
			} catch (java.lang.IllegalArgumentException e) {
				Log.i(TAG, "Broadcast receiver already unregistered (" + e.getMessage() + ")");
			}
		}
		super.onDestroy();
	}
}

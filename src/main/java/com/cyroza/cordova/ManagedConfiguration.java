/*
 * Exposes the app's managed configuration (application restrictions from RestrictionsManager) to
 * JavaScript as a JSON object, either once on request or as a stream of updates. "start" registers
 * a broadcast receiver for restriction changes and keeps the caller's callback open, and each
 * change pushes a fresh snapshot through it. "stop" unregisters the receiver and closes that
 * callback. While the receiver exists, it is unregistered on pause and registered again on resume,
 * and onDestroy unregisters it while tolerating one that is already gone.
 */
package com.cyroza.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagedConfiguration extends CordovaPlugin {

	private static final String TAG = "ManagedConfigurationPlugin";

	private IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
	/**
	 * Non-null only between start and stop; the lifecycle methods use it to decide whether to
	 * register or unregister.
	 */
	private BroadcastReceiver restrictionsReceiver = null;
	/**
	 * Callback held open by start; change snapshots and the final stop result go to it.
	 */
	private CallbackContext configChangeCallbackContext = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("start".equals(action)) {
			
			restrictionsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (configChangeCallbackContext != null) {
						PluginResult result = buildConfigurationResponse();
						result.setKeepCallback(true);
						configChangeCallbackContext.sendPluginResult(result);
					}
				}
			};
	    	getContext().registerReceiver(restrictionsReceiver, restrictionsFilter);
			configChangeCallbackContext = callbackContext;
			// NO_RESULT with keepCallback sends no data now but keeps the callback alive so later
			// snapshots from onReceive can reuse it.
			PluginResult result = new PluginResult(Status.NO_RESULT);
	        result.setKeepCallback(true);
	        configChangeCallbackContext.sendPluginResult(result);
			
		} else if ("stop".equals(action)) {
			
			if (restrictionsReceiver != null) {
				getContext().unregisterReceiver(restrictionsReceiver);
			}
			// no longer registered, so lifecycle callbacks must not touch it
			restrictionsReceiver = null;
	        PluginResult result = new PluginResult(Status.OK);
	        // keepCallback false releases the callback on the JavaScript side, ending the stream
	        // begun by start.
	        result.setKeepCallback(false);
			if (configChangeCallbackContext != null) {
				configChangeCallbackContext.sendPluginResult(result);
			}
			configChangeCallbackContext = null;
			
		} else if ("getConfiguration".equals(action)) {
			
			callbackContext.sendPluginResult(buildConfigurationResponse());
		}
		
		// Every action, unknown ones included, is reported as handled.
		return true;
	}
	
	private Context getContext() {
		return cordova.getActivity().getApplicationContext();
	}
	
	private PluginResult buildConfigurationResponse() {
		
		RestrictionsManager restrictionsManager = (RestrictionsManager) cordova.getActivity().getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
		JSONObject configuration = new JSONObject();
		// Each bundle key is copied as-is; a value JSONObject.put rejects, such as a non-finite
		// double, turns the whole response into ERROR with the exception message.
		Set<String> keys = appRestrictions.keySet();
		try {
			for (String key : keys) {
				configuration.put(key, appRestrictions.get(key));
			}
			return new PluginResult(Status.OK, configuration);
		} catch (JSONException e) {
			return new PluginResult(Status.ERROR, e.getLocalizedMessage());
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		if (restrictionsReceiver != null) {
			getContext().registerReceiver(restrictionsReceiver, restrictionsFilter);
		}
	}

	@Override
	public void onPause(boolean multitasking) {
		if (restrictionsReceiver != null) {
			getContext().unregisterReceiver(restrictionsReceiver);
		}
	}

    @Override
    public void onDestroy() {
    	if (restrictionsReceiver != null) {
    		try {
    			getContext().unregisterReceiver(restrictionsReceiver);
    		} catch (IllegalArgumentException e) {
    			// unregisterReceiver throws IllegalArgumentException for a receiver not currently
    			// registered, for example after onPause already removed it; that case is only
    			// logged.
    			Log.i(TAG, "Broadcast receiver already unregistered (" + e.getMessage() + ")");
    		}
    	}
    }
}

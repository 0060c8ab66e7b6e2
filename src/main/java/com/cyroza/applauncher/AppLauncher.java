/*
 * Cordova plugin action that opens a URL string from JavaScript with an ACTION_VIEW intent, first
 * asking the package manager whether any activity can handle it and reporting OK or ERROR through
 * the callback.
 */
package com.cyroza.applauncher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class AppLauncher extends CordovaPlugin {
	private static final String TAG = "AppLauncher";

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		// Only "launch" is handled; returning false for anything else lets Cordova report the
		// action as unknown.
		if ("launch".equals(action)) {
			String urlString;
			try {
				urlString = data.getString(0);
			} catch (JSONException e) {
				// A missing or non-string first argument ends the call with JSON_EXCEPTION, still
				// returning true as handled.
				callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION, "JSON parse error: " + e.toString()));
				return true;
			}
			Uri uri = Uri.parse(urlString);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			// check if the app can be launched
			PackageManager packageManager = webView.getContext().getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			// With zero matching activities startActivity would throw ActivityNotFoundException,
			// so the launch is skipped and ERROR is sent instead.
			boolean isIntentSafe = activities.size() > 0;
			
			PluginResult result;
			if (isIntentSafe) {
				cordova.getActivity().startActivity(intent);
				result = new PluginResult(Status.OK);
			} else {
				result = new PluginResult(Status.ERROR);
			}
			callbackContext.sendPluginResult(result);
			return true;
		}
		return false;
	}

}

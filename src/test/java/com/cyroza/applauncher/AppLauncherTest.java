/*
 * Checks the AppLauncher plugin's launch action through Host under Robolectric: a URL an installed
 * app can view is started as a VIEW intent with OK, a URL nothing resolves gives ERROR, and a call
 * without the URL gives JSON_EXCEPTION.
 */
package com.cyroza.applauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cyroza.ngfirewall.sslvpn.mobileapp.Host;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

    @Test
    public void launchOpensAUrlThatAnInstalledAppCanView() throws Exception {
        Host host = new Host();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rdp://desk.example.com"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.rdp";
        viewer.activityInfo.name = "Viewer";
        // The shadow package manager now resolves exactly this VIEW intent, so only the rdp URL
        // has a viewer.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(view, viewer);

        // getStatus returns an int, so statuses are compared by ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(),
                host.call("AppLauncher", "launch", "rdp://desk.example.com").next().getStatus());
        assertEquals(view.getData(), shadowOf(host.activity).getNextStartedActivity().getData());

        assertEquals(PluginResult.Status.ERROR.ordinal(),
                host.call("AppLauncher", "launch", "nothing://here").next().getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                host.call("AppLauncher", "launch").next().getStatus());
    }
}

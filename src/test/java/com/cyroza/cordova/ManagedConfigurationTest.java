/*
 * Checks the ManagedConfiguration plugin against Robolectric's RestrictionsManager:
 * getConfiguration returns the app restrictions as JSON, start keeps a callback open that gets the
 * current restrictions after each change broadcast, and stop ends that callback, after which
 * broadcasts deliver nothing.
 */
package com.cyroza.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.cyroza.ngfirewall.sslvpn.mobileapp.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationTest {

    @Test
    public void configurationIsReadAndChangesArriveWhileStarted() throws Exception {
        Host host = new Host();
        RestrictionsManager restrictions = (RestrictionsManager) host.activity.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle configuration = new Bundle();
        configuration.putString("server", "vpn.example.com");
        shadowOf(restrictions).setApplicationRestrictions(configuration);
        assertEquals("vpn.example.com", new JSONObject(
                host.call("ManagedConfiguration", "getConfiguration").next().getMessage()).getString("server"));

        Host.Callback changes = host.call("ManagedConfiguration", "start");
        // The first result on the start callback must keep it open, or no change could be
        // delivered on it.
        assertTrue(changes.next().getKeepCallback());
        // Setting true and then false means each broadcast carries a new value, so a stale read
        // fails one of the rounds.
        for (boolean lockProfile : new boolean[] {true, false}) {
            configuration.putBoolean("lockProfile", lockProfile);
            shadowOf(restrictions).setApplicationRestrictions(configuration);
            host.activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            assertEquals(lockProfile, new JSONObject(changes.next().getMessage()).getBoolean("lockProfile"));
        }

        host.call("ManagedConfiguration", "stop");
        // The release from stop arrives on the start callback as a final OK that doesn't keep it.
        PluginResult released = changes.next();
        assertEquals(PluginResult.Status.OK.ordinal(), released.getStatus());
        assertFalse(released.getKeepCallback());
        host.activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Nothing more arrives, so the receiver is gone after stop.
        assertTrue(changes.isEmpty());
    }
}

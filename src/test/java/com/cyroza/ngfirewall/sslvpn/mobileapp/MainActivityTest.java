/*
 * Checks, under Robolectric, what starting MainActivity sets up and that it can be torn down. Each
 * test builds its own Host, which starts the activity; plug-ins are looked up by their service
 * names and compared by class name, and the second test passes only if no call and no lifecycle
 * step throws.
 */
package com.cyroza.ngfirewall.sslvpn.mobileapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesThePluginsAndTheCertificatePromptEngine() {
        Host host = new Host();
        assertEquals("org.apache.cordova.engine.CertificatePromptWebViewEngine",
                host.webView().getEngine().getClass().getName());
        assertEquals("com.cyroza.unimobclient.VPNManager", host.plugin("VPNManager").getClass().getName());
        assertEquals("com.cyroza.filetransfers.TransferManager", host.plugin("TransferManager").getClass().getName());
        assertEquals("com.cyroza.portforwards.TunnelManager", host.plugin("TunnelManager").getClass().getName());
        assertEquals("com.cyroza.applauncher.AppLauncher", host.plugin("AppLauncher").getClass().getName());
        assertEquals("com.cyroza.cordova.ManagedConfiguration", host.plugin("ManagedConfiguration").getClass().getName());
    }

    @Test
    public void theAppPausesAndClosesAfterTunnelStopWhileConfigurationIsWatched() throws Exception {
        Host host = new Host();
        // The tunnel manager is started and stopped before configuration is watched, so the
        // destroy below runs with the watch still active.
        host.call("TunnelManager", "start");
        host.call("TunnelManager", "stop");
        host.call("ManagedConfiguration", "start");
        host.controller.pause().stop().destroy();
    }
}

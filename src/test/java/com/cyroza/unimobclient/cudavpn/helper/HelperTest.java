/*
 * Tests the log helpers and the name tables of the VPN helper package directly, without a plug-in.
 * LogQueue is static, so its checks rely on counts that hold whatever was logged before, and each
 * test removes its listener before it ends.
 */
package com.cyroza.unimobclient.cudavpn.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyroza.ngfirewall.sslvpn.mobileapp.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void logQueueKeepsTheLastHundredAndHandsEachToListeners() {
        List<String> heard = new ArrayList<>();
        LogQueue.LogListener listener = item -> heard.add(item.getMessage());
        LogQueue.addLogListener(listener);
        for (int i = 0; i < 105; i++) {
            LogQueue.logMessage("line " + i);
        }
        LogQueue.removeLogListener(listener);
        LogQueue.logMessage("unheard");
        assertEquals(100, LogQueue.mLogQueue.size());
        assertEquals("line 6", LogQueue.mLogQueue.getFirst().getMessage());
        assertEquals(105, heard.size());
    }

    @Test
    public void logItemArrayAdapterShowsEachNewItemAsARow() {
        // The adapter listens to LogQueue itself, shown by removing it as a listener below.
        LogItemArrayAdapter adapter = new LogItemArrayAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1);
        LogQueue.logMessage("tunnel up");
        // The new item reaches the adapter only once the main looper runs.
        Host.idle();
        LogQueue.removeLogListener(adapter);
        assertEquals(1, adapter.getCount());
        TextView row = (TextView) adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("tunnel up", row.getText().toString());
    }

    @Test
    public void logMessagesAreFormattedAndKept() {
        assertEquals("D - VPN: up\r\n", new LogMessage(ELogLevel.DEBUG, "VPN", "up").FormatMessage());
        // The two-argument constructor logs at error level, shown as E.
        assertEquals("E - VPN: down\r\n", new LogMessage("VPN", "down").FormatMessage());
        LogMessageQueue queue = new LogMessageQueue();
        queue.addMessage(ELogLevel.VERBOSE, "VPN", "kept");
        assertEquals("V - VPN: kept\r\n", queue.getContent().get(0).FormatMessage());
        queue.clear();
        assertTrue(queue.getContent().isEmpty());
    }

    @Test
    public void namesMapBothWaysWithTheirFallbacks() {
        assertEquals("Personal License", EAuthType.getString(EAuthType.VPN2_AUTH_LIC));
        // A value with no entry falls back to User/Password.
        assertEquals("User/Password", EAuthType.getString(7));
        assertEquals(EAuthType.VPN2_AUTH_X509, EAuthType.fromString("X509"));
        // A null name gives the user type.
        assertEquals(EAuthType.VPN2_AUTH_USER, EAuthType.fromString(null));

        assertEquals("AES256", EEncryptionMethod.getString(EEncryptionMethod.VPN2_ENC_METH_AES256));
        assertEquals("Unknown", EEncryptionMethod.getString(0x0006));
        assertEquals(EEncryptionMethod.VPN2_ENC_METH_BLOW, EEncryptionMethod.fromString("BLOWFISH"));
        assertEquals(EEncryptionMethod.VPN2_ENC_METH_NONE, EEncryptionMethod.fromString(
                EEncryptionMethod.getString(EEncryptionMethod.VPN2_ENC_METH_NONE)));
        // The match is by exact name: lower-case "aes256" is not AES256 and falls back to AES.
        assertEquals(EEncryptionMethod.VPN2_ENC_METH_AES, EEncryptionMethod.fromString("aes256"));

        assertEquals("SHA1", EHashMethod.getString(EHashMethod.VPN2_HASH_METH_SHA));
        assertEquals("Unknown", EHashMethod.getString(EHashMethod.VPN2_HASH_METH_GCM));
        assertEquals(EHashMethod.VPN2_HASH_METH_NONE, EHashMethod.fromString("No Hash"));
        // "Unknown", the name given to unnamed values, does not read back: it falls back to SHA.
        assertEquals(EHashMethod.VPN2_HASH_METH_SHA, EHashMethod.fromString("Unknown"));

        assertEquals("Hybrid", ETunnelMode.getString(ETunnelMode.VPN2_TUNNEL_MODE_HYBRID));
        assertEquals("Unknown", ETunnelMode.getString(ETunnelMode.VPN2_TUNNEL_MODE_ESP));
        assertEquals(ETunnelMode.VPN2_TUNNEL_MODE_UDP, ETunnelMode.fromString("UDP"));
        // ESP has no name, and "ESP" reads back as TCP.
        assertEquals(ETunnelMode.VPN2_TUNNEL_MODE_TCP, ETunnelMode.fromString("ESP"));
    }

    @Test
    public void byteCountsReadInSiAndBinaryUnits() {
        // Sets the default locale for the whole JVM so decimals print with a point.
        Locale.setDefault(Locale.US);
        assertEquals("999 B", HumanReadableConverter.humanReadableByteCount(999, true));
        // 1500000 / 1000² = 1.5 in SI units, hence "1.5 MB"; 2048 / 1024 = 2.0 in binary units
        // gives "2.0 KiB".
        assertEquals("1.5 MB", HumanReadableConverter.humanReadableByteCount(1500000, true));
        assertEquals("2.0 KiB", HumanReadableConverter.humanReadableByteCount(2048, false));
        // 1000 is below 1024, so binary units leave it in bytes.
        assertEquals("1000 B", HumanReadableConverter.humanReadableByteCount(1000, false));
    }
}

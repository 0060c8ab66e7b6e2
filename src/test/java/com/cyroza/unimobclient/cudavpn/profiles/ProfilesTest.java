/*
 * Robolectric tests for VPN profile handling. The first test parses key=value profile text with
 * VPNProfile.FromStream. The second round-trips a profile through an Android Parcel. The third
 * adds, replaces, removes, saves and reloads entries in the shared VPNProfileList. Each test
 * builds its input in memory, and the list test uses the application from RuntimeEnvironment for
 * load and save.
 */
package com.cyroza.unimobclient.cudavpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fromStreamReadsAProfileFile() throws Exception {
        // The text mixes a quoted value after a space, a lowercase key, an empty mode line
        // followed by mode=3, and an unknown key. The test expects the quotes and space stripped,
        // the later mode to win, and the unknown key to be ignored.
        String file = "AuthType=2\nDescription= \"Head office\"\nserver=\"vpn.example.com:8443\"\n"
                + "encryption=4\nhash=5\nmode=\nmode=3\nunknown=1\n";
        VPNProfile profile = VPNProfile.FromStream(new InputStreamReader(
                new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8))));
        assertEquals("Head office", profile.getProfileName());
        assertEquals("vpn.example.com:8443", profile.getServerAddress());
        assertEquals(2, profile.getAuthType());
        assertEquals(4, profile.getTunnelEncryption());
        assertEquals(5, profile.getTunnelHash());
        assertEquals(3, profile.getTunnelMode());
    }

    @Test
    public void aProfileSurvivesTheParcelToTheService() {
        VPNProfile profile = new VPNProfile("Office");
        profile.setUUID(java.util.UUID.randomUUID());
        profile.setServerAddress("127.0.0.1:443");
        profile.setTunnelHash(5);
        profile.setUsername("ann");
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end of the written data, so it must be rewound
        // before createFromParcel reads from the start.
        parcel.setDataPosition(0);
        VPNProfile copy = VPNProfile.CREATOR.createFromParcel(parcel);
        assertEquals("127.0.0.1:443", copy.getServerAddress());
        assertEquals(5, copy.getTunnelHash());
        // Encryption was never set on the original, so 64 is the value the copy is expected to
        // carry by default.
        assertEquals(64, copy.getTunnelEncryption());
        assertEquals(profile.getUUID(), copy.getUUID());
        // toString of the copy is expected to give the profile name.
        assertEquals("Office", copy.toString());
        assertEquals("ann", copy.getUsername());
    }

    /**
     * Each profile gets a fresh random UUID, so two profiles with the same name still have
     * different keys in ITEM_MAP.
     */
    private static VPNProfile profile(String name, String server) {
        VPNProfile profile = new VPNProfile(name);
        profile.setUUID(java.util.UUID.randomUUID());
        profile.setServerAddress(server);
        return profile;
    }

    @Test
    public void theListAddsUpdatesRemovesSavesAndLoads() {
        VPNProfileList list = VPNProfileList.getInstance(app);
        // The size checks below assume the list holds nothing after this load.
        list.load(app);
        VPNProfile office = profile("Office", "a");
        VPNProfile home = profile("Home", "b");
        assertTrue(list.addProfile(office));
        // A second profile named Office is refused even with another UUID and server, so the list
        // keys duplicates by name.
        assertFalse(list.addProfile(profile("Office", "c")));
        assertTrue(list.addProfile(home));

        VPNProfile newOffice = profile("Office", "d");
        // Replacing an entry with the same name is expected to return false, put the new object in
        // the old slot and drop the old UUID from ITEM_MAP. A new name such as Lab returns true.
        assertFalse(list.updateProfile(newOffice));
        assertSame(newOffice, list.ITEMS.get(0));
        assertFalse(list.ITEM_MAP.containsKey(office.getUUID().toString()));
        assertTrue(list.updateProfile(profile("Lab", "e")));

        list.removeProfile(home);
        assertEquals(2, list.ITEMS.size());

        // Save then load must bring back the two remaining profiles, with the replaced Office
        // found under its new UUID and server "d".
        list.save(app);
        list.load(app);
        assertEquals(2, list.ITEMS.size());
        assertEquals("d", list.ITEM_MAP.get(newOffice.getUUID().toString()).getServerAddress());
    }
}

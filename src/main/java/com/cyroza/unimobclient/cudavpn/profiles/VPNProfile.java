/*
 * Holds one VPN connection profile and moves it between storage and processes. A profile can be
 * written by Java serialization, flattened to an Android Parcel and rebuilt through CREATOR, or
 * built from a key=value text stream by FromStream. Both public constructors go through init,
 * which sets empty strings and default auth, tunnel, encryption and hash codes but leaves the UUID
 * unset, so callers assign one, as FromStream does. The Parcel constructor and writeToParcel must
 * handle the fields in the same order.
 */
package com.cyroza.unimobclient.cudavpn.profiles;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.cyroza.unimobclient.cudavpn.helper.EAuthType;
import com.cyroza.unimobclient.cudavpn.helper.EEncryptionMethod;
import com.cyroza.unimobclient.cudavpn.helper.EHashMethod;
import com.cyroza.unimobclient.cudavpn.helper.ETunnelMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.UUID;

public class VPNProfile implements Serializable, Parcelable
{
    public static final String INLINE_TAG = "[[INLINE]]";
    /**
     * A fixed serialVersionUID lets the .vp files saved by VPNProfileList still deserialize after
     * this class is rebuilt, as long as its fields stay compatible.
     */
    private static final long serialVersionUID = 3949937070449053373L;

    public void setUUID(UUID uuid) { m_uuid = uuid; }
    public UUID getUUID() { return m_uuid; }

    public void setTunnelMode(int mode) { m_iTunnelMode = mode; }
    public int  getTunnelMode() { return m_iTunnelMode; }

    public void setTunnelHash(int mode) { m_iTunnelHash = mode; }
    public int  getTunnelHash() { return m_iTunnelHash; }

    public void setTunnelEncryption(int mode) { m_iTunnelEncryption = mode; }
    public int  getTunnelEncryption() { return m_iTunnelEncryption; }

    public void setProfileName(String profileName) { m_strProfileName = profileName; }
    public String getProfileName() { return m_strProfileName; }

    public void setServerAddress(String address) { m_strServerAddress = address; }
    public String getServerAddress() { return m_strServerAddress; }

    public void setUsername(String username) { m_strUsername = username; }
    public String getUsername() { return m_strUsername; }

    public void setAuthType(int authType) { m_iAuthType = authType; }
    public int getAuthType() { return m_iAuthType; }

    public void setAuthFile(String filename) { m_strAuthFile = filename; }
    public String getAuthFile() { return m_strAuthFile; }

    // unique key for profile
    private UUID m_uuid;

    /**
     * Tunnel mode code from ETunnelMode, TCP by default; the hash and encryption codes below
     * likewise default to MD5 and AES256 through init.
     */
    private int m_iTunnelMode;

    private int m_iTunnelEncryption;

    private int m_iTunnelHash;

    // name of the profile
    private String m_strProfileName;

    // network address of the server
    private String m_strServerAddress;

    // local username for this server
    private String m_strUsername;

    // how to authenticate against the server
    private int m_iAuthType;

    /**
     * Name of the authentication file; init sets it to an empty string and FromStream never sets
     * it.
     */
    private String m_strAuthFile;

    /**
     * Reads in exactly the order writeToParcel writes: server, mode, encryption, hash, auth type,
     * auth file, UUID, name, username. Changing one side alone shifts every later value.
     */
    public VPNProfile(Parcel in) {
        m_strServerAddress = in.readString();
        m_iTunnelMode = in.readInt() ;
        m_iTunnelEncryption = in.readInt();
        m_iTunnelHash = in.readInt();
        m_iAuthType = in.readInt();
        m_strAuthFile = in.readString();
        // The UUID travels wrapped in a ParcelUuid because java.util.UUID is not Parcelable.
        ParcelUuid uuid = in.readParcelable(UUID.class.getClassLoader());
        m_uuid = uuid.getUuid();
        m_strProfileName = in.readString();
        m_strUsername = in.readString();
    }

    /**
     * The Parcelable framework looks up this static CREATOR field to rebuild profiles and arrays
     * of them.
     */
    public static final Parcelable.Creator<VPNProfile> CREATOR = new Parcelable.Creator<VPNProfile>() {
        @Override
        public VPNProfile createFromParcel(Parcel source) {
            return new VPNProfile(source);
        }

        @Override
        public VPNProfile[] newArray(int size) {
            return new VPNProfile[size];
        }
    };

    /**
     * The default name is "undef"; the UUID stays null until setUUID is called.
     */
    public VPNProfile()
    {
        init("undef");
    }

    public VPNProfile(String name)
    {
        init(name);
    }

    /**
     * Returns only the profile name, so anywhere a profile is shown as text its name appears.
     */
    @Override
    public String toString()
    {
        return m_strProfileName;
    }

    /**
     * Starts from init defaults with a fresh random UUID, then reads key=value lines; keys match
     * exactly and case-sensitively, and unknown keys are skipped. For example,
     * Description="Office" sets the name to Office, and mode=2 sets tunnel mode 2. Numeric values
     * are passed to parseInt untrimmed, so "mode= 2" throws NumberFormatException out of this
     * method.
     */
    public static VPNProfile FromStream(InputStreamReader readerStream) throws IOException
    {
        VPNProfile retProfile = new VPNProfile();
        retProfile.setUUID(UUID.randomUUID());

        BufferedReader client_line_reader = new BufferedReader(readerStream);

        String aline;
        while ((aline = client_line_reader.readLine()) != null)
        {
            // split cuts at every '=', so only the text between the first and second '=' is used
            // as the value; the key is not trimmed.
            String[] arraySplit = aline.split("=");
            if (arraySplit.length < 2)
                continue;   // no value after the '=': the default stays

            if (arraySplit[0].compareTo("AuthType") == 0)
                retProfile.setAuthType(Integer.parseInt(arraySplit[1]));
            else if (arraySplit[0].compareTo("Description") == 0)
                retProfile.setProfileName(arraySplit[1].trim().replace("\"", ""));
            else if (arraySplit[0].compareTo("server") == 0)
                retProfile.setServerAddress(arraySplit[1].trim().replace("\"", ""));
            else if (arraySplit[0].compareTo("encryption") == 0)
                retProfile.setTunnelEncryption(Integer.parseInt(arraySplit[1]));
            else if (arraySplit[0].compareTo("hash") == 0)
                retProfile.setTunnelHash(Integer.parseInt(arraySplit[1]));
            else if (arraySplit[0].compareTo("mode") == 0)
                retProfile.setTunnelMode(Integer.parseInt(arraySplit[1]));
        }

        return retProfile;
    }

    private void init(String profileName)
    {
        m_strProfileName = profileName;
        m_strServerAddress = "";
        m_strUsername = "";
        m_strAuthFile = "";
        m_iAuthType = EAuthType.VPN2_AUTH_USER;
        m_iTunnelMode = ETunnelMode.VPN2_TUNNEL_MODE_TCP;
        m_iTunnelEncryption = EEncryptionMethod.VPN2_ENC_METH_AES256;
        m_iTunnelHash = EHashMethod.VPN2_HASH_METH_MD5;
    }

    /**
     * No file descriptors are written into the parcel, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_strServerAddress);
        out.writeInt(m_iTunnelMode);
        out.writeInt(m_iTunnelEncryption);
        out.writeInt(m_iTunnelHash);
        out.writeInt(m_iAuthType);
        out.writeString(m_strAuthFile);
        // Flags 0: the UUID is written as an ordinary parcelable value, not a return value.
        out.writeParcelable(new ParcelUuid(m_uuid), 0);
        out.writeString(m_strProfileName);
        out.writeString(m_strUsername);
    }

}

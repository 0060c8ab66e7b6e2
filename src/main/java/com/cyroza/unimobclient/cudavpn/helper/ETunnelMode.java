/*
 * Maps tunnel-mode codes to display names and back. HYBRID is 0x0003, numerically TCP and UDP
 * combined.
 */
package com.cyroza.unimobclient.cudavpn.helper;

public class ETunnelMode {
    public static final int VPN2_TUNNEL_MODE_TCP    = 0x0001;
    public static final int VPN2_TUNNEL_MODE_UDP    = 0x0002;
    public static final int VPN2_TUNNEL_MODE_HYBRID = 0x0003;
    public static final int VPN2_TUNNEL_MODE_ESP    = 0x0004;


    public static String getString(int value) {
        // ESP (0x0004) has no case here, so it gives "Unknown".
        switch(value) {
            case VPN2_TUNNEL_MODE_TCP:
                return "TCP";
            case VPN2_TUNNEL_MODE_UDP:
                return "UDP";
            case VPN2_TUNNEL_MODE_HYBRID:
                return "Hybrid";
        }
        return "Unknown";
    }

    /**
     * Null, "Unknown" or any other text gives VPN2_TUNNEL_MODE_TCP. An ESP value therefore
     * round-trips to TCP.
     */
    public static int fromString(String value) {
        if ("TCP".equals(value)) {
            return VPN2_TUNNEL_MODE_TCP;
        } else if ("UDP".equals(value)) {
            return VPN2_TUNNEL_MODE_UDP;
        } else if ("Hybrid".equals(value))  {
            return VPN2_TUNNEL_MODE_HYBRID;
        }
        return VPN2_TUNNEL_MODE_TCP;
    }
}

/*
 * Maps hash-method codes 1 to 7 to display names and back, with SHA1 as the fallback when parsing.
 */
package com.cyroza.unimobclient.cudavpn.helper;

public class EHashMethod {
    public static final int VPN2_HASH_METH_MD5    = 1;
    public static final int VPN2_HASH_METH_SHA    = 2;
    public static final int VPN2_HASH_METH_NONE   = 3;
    public static final int VPN2_HASH_METH_MD160  = 4;
    public static final int VPN2_HASH_METH_SHA256 = 5;
    public static final int VPN2_HASH_METH_SHA512 = 6;
    public static final int VPN2_HASH_METH_GCM    = 7;

    public static String getString(int value) {
        // Only MD5, SHA, SHA256 and NONE have names. MD160, SHA512 and GCM all give "Unknown".
        switch(value) {
            case VPN2_HASH_METH_MD5:
                return "MD5";
            case VPN2_HASH_METH_SHA:
                return "SHA1";
            case VPN2_HASH_METH_SHA256:
                return "SHA256";
            case VPN2_HASH_METH_NONE:
                return "No Hash";
        }
        return "Unknown";
    }

    /**
     * Null or any name not produced above gives VPN2_HASH_METH_SHA. For example, SHA512 (6)
     * becomes "Unknown" and then parses to 2.
     */
    public static int fromString(String value) {
        if ("MD5".equals(value)) {
            return VPN2_HASH_METH_MD5;
        } else if ("SHA1".equals(value)) {
            return VPN2_HASH_METH_SHA;
        } else if ("SHA256".equals(value)) {
            return VPN2_HASH_METH_SHA256;
        } else if ("No Hash".equals(value)) {
            return VPN2_HASH_METH_NONE;
        }
        return VPN2_HASH_METH_SHA;
    }
}

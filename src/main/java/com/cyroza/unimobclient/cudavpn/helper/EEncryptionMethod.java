/*
 * Maps encryption-method codes to display names and back; each constant is a distinct single bit
 * from 0x0001 to 0x0040.
 */
package com.cyroza.unimobclient.cudavpn.helper;

public class EEncryptionMethod {
    public static final int VPN2_ENC_METH_NONE   = 0x0001;
    public static final int VPN2_ENC_METH_3DES   = 0x0002;
    public static final int VPN2_ENC_METH_AES    = 0x0004;
    public static final int VPN2_ENC_METH_CAST   = 0x0008;
    public static final int VPN2_ENC_METH_BLOW   = 0x0010;
    public static final int VPN2_ENC_METH_DES    = 0x0020;
    public static final int VPN2_ENC_METH_AES256 = 0x0040;


    public static String getString(int value) {
        // Only exact values match, so a value with several bits set, such as 0x0006, gives
        // "Unknown".
        switch(value) {
            case VPN2_ENC_METH_NONE:
                return "None";
            case VPN2_ENC_METH_3DES:
                return "3DES";
            case VPN2_ENC_METH_AES:
                return "AES";
            case VPN2_ENC_METH_AES256:
                return "AES256";
            case VPN2_ENC_METH_CAST:
                return "CAST";
            case VPN2_ENC_METH_BLOW:
                return "BLOWFISH";
            case VPN2_ENC_METH_DES:
                return "DES";
        }
        return "Unknown";
    }

    /**
     * Accepts exactly the names getString produces; null, "Unknown" or any other text gives
     * VPN2_ENC_METH_AES (0x0004). A round trip from an unknown code therefore ends at AES. For
     * example, 0x0006 becomes "Unknown" and then 0x0004.
     */
    public static int fromString(String value) {
        if ("None".equals(value)){
            return VPN2_ENC_METH_NONE;
        }else if ("3DES".equals(value)){
            return VPN2_ENC_METH_3DES;
        }else if ("AES".equals(value)) {
            return VPN2_ENC_METH_AES;
        }else if ("CAST".equals(value)) {
            return VPN2_ENC_METH_CAST;
        }else if ("BLOWFISH".equals(value)) {
            return VPN2_ENC_METH_BLOW;
        }else if ("DES".equals(value)) {
            return VPN2_ENC_METH_DES;
        }else if ("AES256".equals(value)) {
            return VPN2_ENC_METH_AES256;
        }
        return VPN2_ENC_METH_AES;
    }
}

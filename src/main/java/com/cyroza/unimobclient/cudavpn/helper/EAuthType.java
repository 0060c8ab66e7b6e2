/*
 * Maps authentication-type codes to display names and back, using three int constants 0 to 2.
 */
package com.cyroza.unimobclient.cudavpn.helper;

public class EAuthType {
    public static final int VPN2_AUTH_LIC  = 0;
    public static final int VPN2_AUTH_X509 = 1;
    public static final int VPN2_AUTH_USER = 2;

    public static String getString(int value) {
        switch(value) {
            case VPN2_AUTH_LIC:
                return "Personal License";
            case VPN2_AUTH_X509:
                return "X509";
        }
        // Any value other than 0 or 1, VPN2_AUTH_USER included, gets "User/Password".
        return "User/Password";
    }

    public static int fromString(String value) {
        // The literal comes first in each comparison, so a null or unknown name falls through to
        // VPN2_AUTH_USER.
        if ("User/Password".equals(value)) {
            return VPN2_AUTH_USER;
        } else if ("Personal License".equals(value)) {
            return VPN2_AUTH_LIC;
        } else if ("X509".equals(value)) {
            return VPN2_AUTH_X509;
        }
        return VPN2_AUTH_USER;
    }
}

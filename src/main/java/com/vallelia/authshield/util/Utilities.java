package com.vallelia.authshield.util;

/**
 * Small checks shared by the IP update code.
 */
public class Utilities {

    /**
     * True for a dotted IPv4 address of four parts, each 0 to 255, e.g. "10.0.0.1". Null, empty
     * text and anything else give false.
     */
    public static boolean isIpAddress(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}

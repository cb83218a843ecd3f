/*
 * Formats a MessageDigest's current hash as lowercase hex without resetting it, since digest() is
 * called on a clone.
 */
package com.ixrevio.android.util;

import java.security.MessageDigest;

public class HashUtils {

    public static String hexDigest(MessageDigest hash) {
       StringBuffer hexDigest = new StringBuffer();
        byte[] digest = null;
        try {
            digest = ((MessageDigest) hash.clone()).digest();
        } catch (CloneNotSupportedException cnse) {
        }
        for (int i=0; i<digest.length; i++) {
            // Masking each nibble with 0xf drops the sign extension of negative bytes, and writing
            // both nibbles keeps leading zeros, so 0x0a gives "0a" and 0xff gives "ff".
            hexDigest.append(Integer.toHexString((digest[i]>>4) & 0xf));
            hexDigest.append(Integer.toHexString(digest[i] & 0xf));
        }
        return hexDigest.toString();
    }
}

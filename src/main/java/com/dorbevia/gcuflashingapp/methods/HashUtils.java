/*
 * Turns a string into the uppercase hex form of its SHA-1 digest, using the platform default
 * charset for the bytes. Each byte gives two characters; for example, byte 0x0A is below 0x10, so
 * it gets a leading "0" and becomes "0A".
 */
package com.dorbevia.gcuflashingapp.methods;

import java.security.MessageDigest;

public class HashUtils {
    private static String toHex(byte[] buf) {
        StringBuffer strBuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; ++i) {
            // Masking with 0xff reads the byte as 0 to 255, so negative bytes convert correctly
            // and single-digit values can be padded.
            if (((int) buf[i] & 0xff) < 0x10)
                strBuf.append("0");

            strBuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return strBuf.toString().toUpperCase();
    }

    private static byte[] sha1(String message) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.reset();
        sha.update(message.getBytes());
        return sha.digest();
    }

    public static String sha1Hex(String message) throws Exception {
        return toHex(sha1(message));
    }
}

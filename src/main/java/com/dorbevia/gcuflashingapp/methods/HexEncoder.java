/*
 * Holds one lazily created shared instance that turns a string's default-charset bytes into
 * lowercase hex, two characters per byte. For example, byte 0xA5 gives high nibble 10 ('a') and
 * low nibble 5 ('5'), so it becomes "a5".
 */
package com.dorbevia.gcuflashingapp.methods;

import java.io.UnsupportedEncodingException;

public class HexEncoder {
    final private static char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    private static HexEncoder instance = null;

    private HexEncoder() {}

    private String toHex(byte[] arr) {
        char[] chars = new char[arr.length * 2];
        for (int i = 0; i < arr.length; i++) {
            // The unsigned shift after masking gives an index from 0 to 15 even for negative
            // bytes.
            chars[i * 2] = HEX_CHARS[(arr[i] & 0xF0) >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[(arr[i] & 0x0F)];
        }
        return new String(chars);
    }

    public static HexEncoder getInstance() {
        if (instance == null) {
            instance = new HexEncoder();
        }
        return instance;
    }

    public String encode(String s) throws UnsupportedEncodingException {
        return toHex(s.getBytes());
    }
}

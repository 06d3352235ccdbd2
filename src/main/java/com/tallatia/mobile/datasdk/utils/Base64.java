/*
 * Base64 encoding and decoding for the SDK, delegating to the platform codec.
 */
package com.tallatia.mobile.datasdk.utils;

import java.io.IOException;

/**
 * Base64 text without line breaks, on top of android.util.Base64.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws IOException {
        try {
            // DEFAULT accepts input with or without line breaks, and malformed text becomes an
            // IOException.
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

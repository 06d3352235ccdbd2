/*
 * Converts strings to and from Base64 text and can derive a 128-bit AES key into a shared static
 * field. encrypt and decrypt turn a null input into a null result. A failed decode is logged and
 * also yields null, so callers must handle null from either direction. setKey runs separately from
 * the other two methods and only stores its key in secretKey.
 */
package com.tallatia.mobile.core;

import com.tallatia.mobile.datasdk.utils.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * encrypt / decrypt only apply Base64 encoding; the key set by setKey is not used by them.
 */
class AES {

    /**
     * Key shared across the class; it stays null until setKey completes without an exception.
     */
    private static SecretKeySpec secretKey;

    /**
     * Derives the key by taking the SHA-1 digest of the UTF-8 bytes. Either checked exception is
     * only logged, which leaves secretKey unchanged.
     */
    private static void setKey(final String myKey) {
        MessageDigest sha;
        try {
            byte[] key = myKey.getBytes("UTF-8");
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            // SHA-1 yields 20 bytes and copyOf keeps the first 16, the length of an AES-128 key.
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException error) {
            Log.e("AES", error.getMessage());
        } catch (UnsupportedEncodingException error) {
            Log.e("AES", error.getMessage());
        }
    }

    public static String encrypt(final String strToEncrypt) {
        String encrypted = null;
        if (strToEncrypt != null) {
            // getBytes() with no argument uses the platform default charset. decrypt's new
            // String(decode) uses the same default, so a round trip on one device gives back the
            // input.
            encrypted = Base64.encodeBytes(strToEncrypt.getBytes());
        }
        return encrypted;
    }

    public static String decrypt(final String strToDecrypt) {
        String decrypted = null;
        if (strToDecrypt == null) {
            return null;
        }
        // A malformed Base64 input ends up in the IOException branch, and decrypted stays null.
        try {
            byte[] decode = Base64.decode(strToDecrypt);
            decrypted = new String(decode);
        } catch (IOException error) {
            Log.e("AES", "Error while decrypting: " + error.toString());
        }
        return decrypted;
    }
}

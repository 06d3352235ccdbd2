/*
 * Random tokens, drawn uniformly from 62 letters and digits with SecureRandom.
 */
package com.tallatia.mobile.onboardingsdk.utils;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings, e.g. for upload tokens and sync ids.
 */
public class RandomString {
    private static final String CHARACTER_SET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom rnd = new SecureRandom();

    public static String generateRandomString(int length) {
        // A length of 0 yields an empty string, and a negative length throws
        // NegativeArraySizeException here.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each index from 0 to 61 with equal chance.
            sb.append(CHARACTER_SET.charAt(rnd.nextInt(CHARACTER_SET.length())));
        }
        return sb.toString();
    }
}

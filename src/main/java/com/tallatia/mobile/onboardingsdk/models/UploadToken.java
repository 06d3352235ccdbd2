/*
 * Minimal holder for a single public token string, null until assigned.
 */
package com.tallatia.mobile.onboardingsdk.models;

public class UploadToken {
    public String token;
}

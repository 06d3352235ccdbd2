package com.tallatia.mobile.core.models;

public class ServiceToken {
    public String token;
    public long timestamp;
    public long expiration_time;
}

package com.tallatia.mobile.core.models;

public class GovernmentId {
    public String type;
    public String value;

    public GovernmentId(String type, String value) {
        this.type = type;
        this.value = value;
    }
}

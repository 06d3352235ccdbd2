package com.tallatia.mobile.core.models;

/**
 * Colours of the SDK screens, as colour resource ids.
 */
public class Theme {
    private final int colorAccent;

    public Theme(int colorAccent) {
        this.colorAccent = colorAccent;
    }

    public int getColorAccent() {
        return colorAccent;
    }
}

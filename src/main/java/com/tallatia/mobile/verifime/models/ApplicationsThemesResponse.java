package com.tallatia.mobile.verifime.models;

/**
 * Reply of GET /applications/{code}?q=themes: the partner's logo and theme colours.
 */
public class ApplicationsThemesResponse {
    public String logo;
    public Theme theme;

    public static class Theme {
        public Style style;
    }

    /**
     * Colours keep these defaults until a theme replaces them.
     */
    public static class Style {
        public String primary_dark_color = "#2d5a8e";
        public String primary_color = "#3d7ab9";
        public String accent_color = "#77dad4";
    }
}

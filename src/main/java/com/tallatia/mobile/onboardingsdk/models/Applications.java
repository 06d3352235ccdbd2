/*
 * Data model of an onboarding application: partner details, form field rules, theme colours, and
 * document groups made of document types and their parts. The nested classes are inner, not
 * static, so each instance belongs to an enclosing instance of the class around it.
 */
package com.tallatia.mobile.onboardingsdk.models;

import java.util.ArrayList;

public class Applications {
    public String partner_name;
    public String partner_script_id;
    public String code;
    public String logo;
    public String description;
    public String language;
    public String contact_us;
    public String terms_and_conditions_url;
    public String privacy_policy_url;
    /**
     * This is false unless it is set explicitly.
     */
    public boolean enableDataCollection = false;

    /**
     * The three collections and the theme start non-null and empty, while nested objects such as
     * Theme.style and DocumentGroup.options start null.
     */
    public ArrayList<VerificationForm> verification_form = new ArrayList<>();
    public Theme theme = new Theme();
    public ArrayList<DocumentGroup> document_groups = new ArrayList<>();


    public class VerificationForm {
        public String code;
        public Rules rules = new Rules();
        public boolean is_required;


        public class Rules {
            public String type;
            /**
             * min and max default to 0 when unset.
             */
            public int min;
            public int max;
            public String regex;
        }

    }

    public class Theme {
        public Style style;
        public String code;

        public class Style {
            /**
             * These colours apply only once a Style object exists, because the style field above
             * has no initializer.
             */
            public String primary_dark_color = "#2d5a8e";
            public String primary_color = "#3d7ab9";
            public String accent_color = "#77dad4";
        }
    }

    public class DocumentGroup {
        public String name;
        public String _id;
        public Options options;

        public class Options {
            /**
             * All three counts default to 1, so a group whose Options is created without values
             * allows exactly one submission.
             */
            public int min_submissions = 1;
            public int max_submissions = 1;
            public int len_submissions = 1;
        }

        public ArrayList<DocumentType> document_types = new ArrayList<>();


        public class DocumentType {
            public boolean has_face;
            public String country_code;
            public String translation_key;
            public boolean is_id;
            public String name;
            public boolean has_signature;
            public String _id;
            public boolean is_video;
            public ArrayList<Part> parts = new ArrayList<>();
            public ArrayList<String> document_fields = new ArrayList<>();

            public class Part {
                public String translation_key;
                public String translation;
            }
        }

    }

}

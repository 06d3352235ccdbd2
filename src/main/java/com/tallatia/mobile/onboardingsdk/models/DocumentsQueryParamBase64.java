/*
 * Describes a document by id and name with a list of translated parts. Every field starts as an
 * empty string or an empty list, so a fresh instance holds no nulls.
 */
package com.tallatia.mobile.onboardingsdk.models;

import java.util.ArrayList;
import java.util.List;

public class DocumentsQueryParamBase64 {
    public String id = "";
    public String name = "";
    public List<Parts> parts = new ArrayList<>();

    public static class Parts {
        public String translation_key = "";
        public String translation = "";

    }

}

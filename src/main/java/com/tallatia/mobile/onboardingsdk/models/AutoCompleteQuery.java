package com.tallatia.mobile.onboardingsdk.models;

/**
 * One autocomplete lookup: the region, collection and version name the list, query is the text.
 */
public class AutoCompleteQuery {
    private String region;
    private String collection;
    private String version;
    private String query;

    public AutoCompleteQuery(String region, String collection, String version, String query) {
        this.region = region;
        this.collection = collection;
        this.version = version;
        this.query = query;
    }

    public String getRegion() {
        return region;
    }

    public String getCollection() {
        return collection;
    }

    public String getVersion() {
        return version;
    }

    public String getQuery() {
        return query;
    }
}

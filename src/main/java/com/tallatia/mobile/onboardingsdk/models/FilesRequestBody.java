/*
 * Request body that carries a whole file in one piece: Content holds its format and value, and
 * Metadata describes the upload and its location.
 */
package com.tallatia.mobile.onboardingsdk.models;

public class FilesRequestBody {
    public String search_key;
    public String upload_token;
    public Content content = new Content();
    public Metadata meta = new Metadata();

    public static class Content {
        public String format;
        public String value;
    }

    public static class Metadata {
        public String partner_script_id;
        public String filename;
        public String filetype;
        public String upload_time;
        public int file_count;
        public String application_id;
        public String document_type_id;
        public String lenddosdk_version;
        public String signatureData;
        public String application_code;
        /**
         * The flags default to false and the location starts with empty latitude and longitude
         * strings, so an unfilled body still has a non-null geoLocation.
         */
        public boolean is_id = false;
        public boolean is_video = false;
        public Location geoLocation = new Location();
    }

    public static class Location {
        public String latitude = "";

        public String longitude = "";
    }

}

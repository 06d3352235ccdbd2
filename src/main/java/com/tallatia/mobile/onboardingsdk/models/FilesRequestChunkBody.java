/*
 * Request body for a chunked upload. It carries the Chunk objects together with encoding, format,
 * algorithm and source names, plus upload metadata much like FilesRequestBody's.
 */
package com.tallatia.mobile.onboardingsdk.models;

import java.util.ArrayList;

public class FilesRequestChunkBody {
    public String search_key;
    public String upload_token;
    public String encoding;
    public String file_format;
    public String algorithm;
    public String source;

    /**
     * The chunk list starts empty and is added to before sending.
     */
    public ArrayList<Chunk> chunks = new ArrayList<>();
    public Metadata meta = new Metadata();

    public static class Metadata {
        public String partner_script_id;
        public String application_id;
        public String application_code;
        public String document_type_id;
        public String upload_time;
        public String filetype;
        public String lenddosdk_version;
        public String filename;
        public int file_count;
        public boolean is_id = false;
        public boolean is_video = false;
        public Location geoLocation = new Location();
        public String signatureData;
    }

    /**
     * This Location is a separate type from FilesRequestBody.Location, so the two classes'
     * location values are not interchangeable even though their fields match.
     */
    public static class Location {
        public String latitude = "";
        public String longitude = "";
    }
}

/*
 * Mutable holder for one upload job. It stores a file path, an upload token, an index and format,
 * latitude and longitude strings, chunk counts, a document type id, a ChunkItem, an
 * OnFileUploadListener, a signature JSON path and a sync id. It has no serialization annotations
 * and no logic. Unset fields keep Java defaults: null for references and 0 for the ints.
 */
package com.tallatia.mobile.onboardingsdk.models;

import com.tallatia.mobile.onboardingsdk.utils.OnFileUploadListener;

public class UploadItem {

    private String filePath;
    private String uploadToken;

    /**
     * A plain int, so 0 is both the default and a valid-looking index. Nothing here marks it as
     * unset.
     */
    private int uploadIndex;
    private String format;
    /**
     * Coordinates are kept as strings, so no numeric parsing or range check happens in this class.
     */
    private String latitude;
    private String longitude;
    private int totalChunkSize;
    /**
     * A primitive int here, whereas ServiceUploadToken keeps its part index as a nullable Integer.
     * Passing a null from there into setPartIndex throws NullPointerException on unboxing.
     */
    private int partIndex;

    private String docTypeId;

    private ChunkItem chunkItem;

    /**
     * Stored by reference only. Nothing in this class calls it.
     */
    private OnFileUploadListener fileUploadListener;
    private String signatureJsonPath;
    /**
     * The underscore name is kept, so its accessors are getSync_id and setSync_id.
     */
    private String sync_id;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public int getUploadIndex() {
        return uploadIndex;
    }

    public void setUploadIndex(int uploadIndex) {
        this.uploadIndex = uploadIndex;
    }

    public OnFileUploadListener getFileUploadListener() {
        return fileUploadListener;
    }

    public void setFileUploadListener(OnFileUploadListener fileUploadListener) {
        this.fileUploadListener = fileUploadListener;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDocTypeId() {
        return docTypeId;
    }

    public void setDocTypeId(String docTypeId) {
        this.docTypeId = docTypeId;
    }

    public String getSignatureJsonPath() {
        return signatureJsonPath;
    }

    public void setSignatureJsonPath(String signatureJsonPath) {
        this.signatureJsonPath = signatureJsonPath;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    public int getTotalChunkSize() {
        return totalChunkSize;
    }

    public void setTotalChunkSize(int totalChunkSize) {
        this.totalChunkSize = totalChunkSize;
    }

    public ChunkItem getChunkItem() {
        return chunkItem;
    }

    public void setChunkItem(ChunkItem chunkItem) {
        this.chunkItem = chunkItem;
    }

    public String getSync_id() {
        return sync_id;
    }

    public void setSync_id(String sync_id) {
        this.sync_id = sync_id;
    }
}

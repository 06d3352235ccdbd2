/*
 * Gson-mapped record describing one file for a sync upload. It holds a sync id, upload metadata, a
 * part index, names of the encoding and hash algorithm, the full-file hash, the file size, a list
 * of part hashes and a source. @SerializedName ties each field to its snake_case JSON key. @Expose
 * matters only when Gson is built to exclude fields without it.
 */
package com.tallatia.mobile.onboardingsdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataSyncToken {

    @SerializedName("sync_id")
    @Expose
    private String syncId;
    @SerializedName("meta")
    @Expose
    private FileUploadMeta meta;
    /**
     * partIndex is boxed, so it is null when absent. Unboxing it into an int at that point throws
     * NullPointerException.
     */
    @SerializedName("part_index")
    @Expose
    private Integer partIndex;
    @SerializedName("encoding")
    @Expose
    private String encoding;
    @SerializedName("algorithm")
    @Expose
    private String algorithm;
    @SerializedName("full_hash")
    @Expose
    private String fullHash;
    /**
     * fileSize is a primitive int and reads as 0 when the key is missing. It has the same int
     * range as ChunkItem's file length.
     */
    @SerializedName("file_size")
    @Expose
    private int fileSize;
    /**
     * partHashes stays null until it is set or deserialized.
     */
    @SerializedName("part_hashes")
    @Expose
    private List<String> partHashes = null;
    @SerializedName("source")
    @Expose
    private String source;

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public FileUploadMeta getMeta() {
        return meta;
    }

    public void setMeta(FileUploadMeta meta) {
        this.meta = meta;
    }

    public Integer getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(Integer partIndex) {
        this.partIndex = partIndex;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getFullHash() {
        return fullHash;
    }

    public void setFullHash(String fullHash) {
        this.fullHash = fullHash;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public List<String> getPartHashes() {
        return partHashes;
    }

    public void setPartHashes(List<String> partHashes) {
        this.partHashes = partHashes;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

}

/*
 * Gson-mapped record of upload metadata: document type id, a FileUploadMeta, a part index, an
 * encoding, a hash algorithm name, a whole-file hash, a byte size and a list of per-part hashes.
 * Fields are private and reached only through plain getters and setters that store and return
 * values unchanged.
 */
package com.tallatia.mobile.onboardingsdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceUploadToken {

    @SerializedName("document_type_id")
    @Expose
    private String documentTypeId;
    @SerializedName("meta")
    @Expose
    private FileUploadMeta meta;
    /**
     * An Integer wrapper, so it is null when the key is absent, unlike fileSize. Unboxing that
     * null throws.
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
     * A primitive int, so an absent key leaves 0. A JSON value above 2147483647 cannot be read
     * into it.
     */
    @SerializedName("file_size")
    @Expose
    private int fileSize;
    /**
     * Set to null explicitly, the same as the default. Gson supplies a new list only when the key
     * is present.
     */
    @SerializedName("part_hashes")
    @Expose
    private List<String> partHashes = null;

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(String documentTypeId) {
        this.documentTypeId = documentTypeId;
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

    /**
     * Returns the stored list itself, so changes a caller makes show up in this object and in any
     * later serialization.
     */
    public List<String> getPartHashes() {
        return partHashes;
    }

    public void setPartHashes(List<String> partHashes) {
        this.partHashes = partHashes;
    }

}

package com.tallatia.mobile.onboardingsdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * One base64 slice of a file with its index, as sent in the chunks list of a /files body.
 */
public class Chunk {
    @SerializedName("chunk_index")
    private String chunkIndex;
    @SerializedName("chunk_data")
    private String chunkData;

    public String getChunkIndex() {
        return chunkIndex;
    }

    public void setChunkIndex(String chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    public String getChunkData() {
        return chunkData;
    }

    public void setChunkData(String chunkData) {
        this.chunkData = chunkData;
    }
}

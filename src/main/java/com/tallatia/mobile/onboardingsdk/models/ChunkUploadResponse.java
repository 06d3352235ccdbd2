/*
 * Gson-mapped reply to a chunk upload, listing the chunk ids that were accepted and the chunk
 * indexes that failed.
 */
package com.tallatia.mobile.onboardingsdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChunkUploadResponse {

    /**
     * Both lists stay null when the reply lacks the key, so callers must check for null before
     * iterating.
     */
    @SerializedName("success_chunk_ids")
    @Expose
    private List<String> successChunkIds = null;
    /**
     * Failed entries are index strings, the same form ChunkItem gives each Chunk's index.
     */
    @SerializedName("failed_chunk_index")
    @Expose
    private List<String> failedChunkIndex = null;

    public List<String> getSuccessChunkIds() {
        return successChunkIds;
    }

    public void setSuccessChunkIds(List<String> successChunkIds) {
        this.successChunkIds = successChunkIds;
    }

    public List<String> getFailedChunkIndex() {
        return failedChunkIndex;
    }

    public void setFailedChunkIndex(List<String> failedChunkIndex) {
        this.failedChunkIndex = failedChunkIndex;
    }

}

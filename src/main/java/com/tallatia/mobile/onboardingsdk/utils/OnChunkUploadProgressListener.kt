/*
 * Declares callbacks for chunked upload: integer progress, success or failure of each chunk, and
 * completion of all chunks.
 */
package com.tallatia.mobile.onboardingsdk.utils

import com.tallatia.mobile.onboardingsdk.models.Chunk

interface OnChunkUploadProgressListener {
    fun publishChunkProgress(progress : Int)

    fun onSuccessChunkUpload()
    fun onFailedChunkUpload(chunk: Chunk)

    fun onCompleteChunksUpload()
}

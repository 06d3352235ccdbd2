/*
 * Uploads one file to the server as a sequence of chunks and reports progress, success or failure
 * through uploadItem.fileUploadListener. processUpload splits the file, sends its whole-file and
 * per-chunk hashes to get an upload token, then hands off to performUploadSingleChunk. That method
 * sends one chunk at a time through uploadSingleChunk, advancing only after the previous chunk
 * succeeds. The current position lives in uploadItem.uploadIndex and the token in
 * uploadItem.uploadToken, so processUpload must run before any chunk is sent.
 */
package com.tallatia.mobile.onboardingsdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.tallatia.mobile.core.AuthV3ApiManager
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.listeners.OnTallatiaQueryCompleteListener
import com.tallatia.mobile.onboardingsdk.models.Chunk
import com.tallatia.mobile.onboardingsdk.models.ChunkItem
import com.tallatia.mobile.onboardingsdk.models.ChunkUploadResponse
import com.tallatia.mobile.onboardingsdk.models.ServiceUploadToken
import com.tallatia.mobile.onboardingsdk.models.UploadItem
import com.tallatia.mobile.onboardingsdk.models.UploadToken
import com.tallatia.mobile.verifime.VerifiMe2Manager

/**
 * Each instance works on one UploadItem and changes its chunkItem, totalChunkSize, uploadToken and
 * uploadIndex fields as the upload proceeds.
 */
class UploadManager (val uploadItem: UploadItem, val applicationContext: Context) {
    private val TAG = javaClass.simpleName

    fun processUpload() {
        val chunkItem = ChunkItem.generateChunkItem(uploadItem.filePath)
        uploadItem.chunkItem = chunkItem
        uploadItem.totalChunkSize = chunkItem.chunkArrayList.size

        // The video flag is passed as the string "true" or "false", and it is set whenever the
        // format text contains "mp4".
        val isVideo = if (uploadItem.format.contains("mp4")) "true" else "false"
        val fileUploadMeta = FileUtils.getInstance().generateFileUploadMeta(VerifiMe2Manager.getInstance(applicationContext).applicationCode,
                VerifiMe2Manager.getInstance(applicationContext).applicationId,
                uploadItem.docTypeId,
                VerifiMe2Manager.getInstance(applicationContext).partnerScriptId, "true", isVideo)

        val serviceUploadToken = ServiceUploadToken()
        serviceUploadToken.documentTypeId = uploadItem.docTypeId
        serviceUploadToken.partIndex = uploadItem.partIndex
        serviceUploadToken.meta = fileUploadMeta
        serviceUploadToken.encoding = "base64"
        serviceUploadToken.algorithm = "sha256"
        serviceUploadToken.fullHash = chunkItem.fileToChunkBase64Hash
        // The size sent is the length of the base64 text, not the raw file's byte count.
        serviceUploadToken.fileSize = chunkItem.fileToChunkBase64.length
        // Throws if the chunker produced no hash list, before any network call is made.
        serviceUploadToken.partHashes = chunkItem.hashArrayList!!

        AuthV3ApiManager.getInstance(applicationContext).postServiceUploadToken(serviceUploadToken, object : OnTallatiaQueryCompleteListener {
            override fun onError(statusCode: Int, rawResponse: String) {
                // Index 0 is reported because no chunk has been sent when the token request fails.
                uploadItem.fileUploadListener.onFailedUpload(0, chunkItem, uploadItem)
            }

            override fun onComplete(rawResponse: String) {
                val serviceUploadTokenResponse = Gson().fromJson(rawResponse, UploadToken::class.java)
                uploadItem.uploadToken = serviceUploadTokenResponse.token
                // Chunk uploads start only once the token is stored, because uploadSingleChunk
                // reads uploadItem.uploadToken rather than the token argument.
                performUploadSingleChunk(chunkItem, uploadItem.uploadToken)
            }

            override fun onFailure(throwable: Throwable) {
                uploadItem.fileUploadListener.onFailedUpload(0, chunkItem, uploadItem)
            }

        })
    }

    fun performUploadSingleChunk(chunkItem: ChunkItem, token: String) {
        val totalSize = chunkItem.chunkArrayList.size
        // A local var captured by the listener below, so every retry path reads and updates the
        // same counter.
        var retryCount = 0
        val maxRetryCount = 3
        val listener = object : OnChunkUploadProgressListener {
            override fun onSuccessChunkUpload() {
                // Integer percentage of chunks done: with 4 chunks, finishing index 1 gives (2 *
                // 100) / 4 = 50.
                val progress = ((uploadItem.uploadIndex + 1) *  100) / totalSize
                Log.d("onSuccessChunkUpload", "Progress " + progress)
                publishChunkProgress(progress)
                if (uploadItem.uploadIndex == totalSize - 1) onCompleteChunksUpload()
                else {
                    // The index is kept on uploadItem, so the next chunk is chosen from shared
                    // state rather than from a local value.
                    uploadItem.uploadIndex++
                    var chunkArrayList = getChunkListForUpload(uploadItem.uploadIndex, chunkItem)
                    uploadSingleChunk(chunkItem, chunkArrayList, uploadItem.uploadIndex, retryCount, this)
                }
            }

            override fun onFailedChunkUpload(chunk: Chunk) {
                retryCount++
                // Exponential backoff before retrying the same chunk
                Handler(Looper.getMainLooper()).postDelayed({
                    // The delay is 2^retryCount seconds: 2000, 4000 and then 8000 ms for retries 1
                    // to 3.
                    if (retryCount <= maxRetryCount) {
                        uploadSingleChunk(chunkItem, getChunkListForUpload(uploadItem.uploadIndex, chunkItem),
                                uploadItem.uploadIndex, retryCount, this)
                    } else {
                        Log.d("onFailedChunkUpload", "Failed at index " + uploadItem.uploadIndex)
                        uploadItem.fileUploadListener.onFailedUpload(uploadItem.uploadIndex, chunkItem, uploadItem)
                    }
                }, Math.pow(2.0, retryCount.toDouble()).toLong() * 1000)
            }

            override fun publishChunkProgress(progress: Int) {
                uploadItem.fileUploadListener.onPublishProgress(progress)
            }

            override fun onCompleteChunksUpload() {
                uploadItem.fileUploadListener.onSuccessUpload(token, uploadItem.format, uploadItem.filePath, 100)
            }
        }
        // Starts from uploadItem.uploadIndex instead of 0, so an item that already carries an
        // index resumes at that chunk.
        uploadSingleChunk(chunkItem, getChunkListForUpload(uploadItem.uploadIndex, chunkItem), uploadItem.uploadIndex, retryCount, listener)
    }

    /**
     * The retryCount argument is a snapshot taken at call time. The callbacks compare it with 3 to
     * decide whether to stop or hand the failure back to the listener.
     */
    fun uploadSingleChunk(chunkItem: ChunkItem, chunkList: ArrayList<Chunk>, uploadIndex: Int, retryCount: Int, listener: OnChunkUploadProgressListener) {
        Log.d("UPLOAD INDEX", uploadIndex.toString())
        AuthV3ApiManager.getInstance(applicationContext).postBinaryApiFilesChunk(uploadItem.docTypeId,
                uploadItem.format,
                uploadItem.filePath,
                uploadItem.uploadToken,
                uploadItem.latitude,
                uploadItem.longitude,
                uploadItem.signatureJsonPath,
                "base64",
                "sha256",
                uploadItem.format,
                chunkList,
                object : OnTallatiaQueryCompleteListener {
            override fun onError(statusCode: Int, rawResponse: String?) {
                // When the third retry itself fails, the failure is reported here directly, so the
                // listener's backoff is not scheduled again.
                if (retryCount >= 3) {
                    uploadItem.fileUploadListener.onFailedUpload(uploadIndex, chunkItem, uploadItem)
                } else {
                    listener.onFailedChunkUpload(chunkList[0])
                }
            }

            override fun onComplete(rawResponse: String?) {
                val chunkUploadResponse: ChunkUploadResponse = Gson().fromJson(rawResponse, ChunkUploadResponse::class.java)
                // The request itself can succeed while the server still lists failed chunk
                // indexes. That case is treated as a chunk failure and retried.
                if (!chunkUploadResponse.failedChunkIndex.isNullOrEmpty()) {
                    listener.onFailedChunkUpload(chunkList[0])
                } else {
                    listener.onSuccessChunkUpload()
                }
            }

            override fun onFailure(throwable: Throwable?) {
                if (retryCount >= 3) {
                    uploadItem.fileUploadListener.onFailedUpload(uploadIndex, chunkItem, uploadItem)
                } else {
                    listener.onFailedChunkUpload(chunkList[0])
                }
            }
        })
    }

    /**
     * Wraps the chunk at index in a new one-element list, the form that postBinaryApiFilesChunk
     * takes. The index must be within chunkItem.chunkArrayList.
     */
    internal fun getChunkListForUpload(index: Int, chunkItem: ChunkItem): ArrayList<Chunk> {
        val chunkArrayList: ArrayList<Chunk> = ArrayList()
        chunkArrayList.clear()
        chunkArrayList.add(chunkItem.chunkArrayList[index])
        return chunkArrayList
    }
}

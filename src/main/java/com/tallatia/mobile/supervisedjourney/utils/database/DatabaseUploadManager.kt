/*
 * Uploads the file behind an UploadItem in chunks: processUpload splits the file, registers a sync
 * token with the server and, once the server returns an upload token, starts sending chunks one at
 * a time. performUploadSingleChunk builds a progress listener that advances uploadItem.uploadIndex
 * after each accepted chunk and schedules delayed retries after a failed one. uploadSingleChunk
 * sends one chunk and turns the server reply into a success or failure call on that listener. All
 * state, including the current index and the token, lives on the shared uploadItem, and results go
 * to its fileUploadListener.
 */
package com.tallatia.mobile.supervisedjourney.utils.database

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
import com.tallatia.mobile.onboardingsdk.models.DataSyncToken
import com.tallatia.mobile.onboardingsdk.models.UploadItem
import com.tallatia.mobile.onboardingsdk.models.UploadToken
import com.tallatia.mobile.onboardingsdk.utils.FileUtils
import com.tallatia.mobile.onboardingsdk.utils.OnChunkUploadProgressListener
import com.tallatia.mobile.supervisedjourney.core.SupervisedJourneySessionManager
import org.jetbrains.annotations.NotNull
import kotlin.math.pow

class DatabaseUploadManager(@NotNull val uploadItem: UploadItem,
                            @NotNull val applicationContext: Context) {
    private val TAG = javaClass.simpleName

    fun processUpload() {
        //generate chunks
        val chunkItem = ChunkItem.generateChunkItem(this.uploadItem.filePath)
        //update totalchunk size
        this.uploadItem.setChunkItem(chunkItem)
        // The total chunk count recorded here is the same size performUploadSingleChunk later uses
        // as its progress denominator.
        this.uploadItem.setTotalChunkSize(chunkItem.chunkArrayList.size)

        val meta = FileUtils.getInstance().generateFileUploadMeta(SupervisedJourneySessionManager.getInstance().session.appCode, this.uploadItem.sync_id, this.uploadItem.sync_id,
                SupervisedJourneySessionManager.getInstance().session.partnerScript.id, "false", "false")

        val syncToken = DataSyncToken()

        syncToken.syncId = this.uploadItem.sync_id
        syncToken.partIndex = this.uploadItem.partIndex
        syncToken.meta = meta
        syncToken.encoding = "base64"
        syncToken.algorithm = "sha256"
        syncToken.fullHash = chunkItem.fileToChunkBase64Hash
        // The size reported is the length of the base64 text, not the raw file's byte count.
        syncToken.fileSize = chunkItem.fileToChunkBase64.length
        // Throws NullPointerException if chunk generation left no hash list, before any request is
        // sent.
        syncToken.partHashes = chunkItem.hashArrayList!!
        syncToken.source = "bin_api"

        AuthV3ApiManager.getInstance(applicationContext).postDataSyncToken(syncToken, object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String) {
                val uploadToken = Gson().fromJson(rawResponse, UploadToken::class.java)
                // The token is stored on uploadItem because uploadSingleChunk reads it from there
                // for every chunk request.
                uploadItem.uploadToken = uploadToken.token

                performUploadSingleChunk(chunkItem, uploadItem.uploadToken)
            }

            override fun onError(statusCode: Int, rawResponse: String) {
                // Index 0 is reported because no chunk has been sent when the token request fails.
                uploadItem.fileUploadListener.onFailedUpload(0, chunkItem, uploadItem)
            }

            override fun onFailure(throwable: Throwable) {
                uploadItem.fileUploadListener.onFailedUpload(0, chunkItem, uploadItem)
            }

        })


    }

    fun performUploadSingleChunk(@NotNull chunkItem: ChunkItem,
                                 @NotNull token: String) {
        val totalSize = chunkItem.chunkArrayList.size
        // Captured by the listener below, so one counter is shared by every chunk of this upload;
        // uploadSingleChunk only receives a copy of its value at call time.
        var retryCount = 0

        val onChunkUploadProgressListener: OnChunkUploadProgressListener = object : OnChunkUploadProgressListener {

            override fun onCompleteChunksUpload() {
                uploadItem.fileUploadListener.onSuccessUpload(token, uploadItem.format, uploadItem.filePath, 100)
            }

            override fun publishChunkProgress(progress: Int) {
                uploadItem.fileUploadListener.onPublishProgress(progress)
            }

            override fun onSuccessChunkUpload() {
                // Integer division, e.g. index 1 of 4 chunks gives 2*100/4 = 50, and index 0 of 3
                // gives 33.
                val progress = (uploadItem.uploadIndex + 1) * 100 / totalSize
                Log.d("onSuccessChunkUpload", "Progress $progress")
                publishChunkProgress(progress)

                // Only after the last index does the upload finish; otherwise the index on
                // uploadItem is advanced and the next chunk is sent with this same listener.
                if (uploadItem.uploadIndex == totalSize - 1) {
                    onCompleteChunksUpload()
                } else {
                    uploadItem.uploadIndex += 1
                    uploadSingleChunk(chunkItem, getChunkListForUpload(uploadItem.uploadIndex, chunkItem),
                            uploadItem.uploadIndex, retryCount, this)
                }
            }

            override fun onFailedChunkUpload(chunk: Chunk) {
                retryCount += 1

                val listener = this
                val handler = Handler(Looper.getMainLooper())
                // retry with exponential backoff, give up after 3 retries
                handler.postDelayed({
                    if (retryCount <= 3) {
                        uploadSingleChunk(chunkItem, getChunkListForUpload(uploadItem.uploadIndex, chunkItem),
                                uploadItem.uploadIndex, retryCount, listener)

                    } else {
                        Log.d("onFailedChunkUpload", "Failed at index ${uploadItem.uploadIndex}")
                        uploadItem.fileUploadListener.onFailedUpload(uploadItem.uploadIndex, chunkItem, uploadItem)
                    }
                }, (2.0.pow(retryCount) * 1000).toLong())


            }

        }
        // Starts from the item's current uploadIndex rather than zero.
        uploadSingleChunk(chunkItem, getChunkListForUpload(uploadItem.uploadIndex, chunkItem),
                uploadItem.uploadIndex, retryCount, onChunkUploadProgressListener)
    }

    fun uploadSingleChunk(@NotNull chunkItem: ChunkItem,
                          @NotNull chunkList: ArrayList<Chunk>,
                          uploadIndex: Int,
                          retryCount: Int,
                          @NotNull onChunkUploadProgressListener: OnChunkUploadProgressListener) {
        Log.d("UPLOAD INDEX", uploadIndex.toString())
        val onTallatiaQueryCompleteListener: OnTallatiaQueryCompleteListener = object : OnTallatiaQueryCompleteListener {
            override fun onComplete(rawResponse: String?) {

                val chunkUploadResponse = Gson().fromJson(rawResponse, ChunkUploadResponse::class.java)
                // A reply that lists any failed chunk index counts as a failure even though the
                // request itself succeeded.
                if (chunkUploadResponse.failedChunkIndex != null && chunkUploadResponse.failedChunkIndex.isNotEmpty())
                    onChunkUploadProgressListener.onFailedChunkUpload(chunkList[0])
                else
                    onChunkUploadProgressListener.onSuccessChunkUpload()
            }

            override fun onError(statusCode: Int, rawResponse: String?) {
                // On a transport or HTTP failure with the passed count already at 3, failure is
                // reported straight away instead of scheduling another retry.
                if (retryCount >= 3) {
                    uploadItem.fileUploadListener.onFailedUpload(uploadIndex, chunkItem, uploadItem)
                } else {
                    onChunkUploadProgressListener.onFailedChunkUpload(chunkList[0])
                }
            }

            override fun onFailure(throwable: Throwable?) {
                if (retryCount >= 3) {
                    uploadItem.fileUploadListener.onFailedUpload(uploadIndex, chunkItem, uploadItem)
                } else {
                    onChunkUploadProgressListener.onFailedChunkUpload(chunkList[0])
                }
            }

        }

        AuthV3ApiManager.getInstance(applicationContext).postBinaryApiDataSyncChunk(uploadItem.docTypeId, uploadItem.format, uploadItem.filePath,
                uploadItem.uploadToken, uploadItem.latitude, uploadItem.longitude, uploadItem.signatureJsonPath,
                "base64", "sha256",
                uploadItem.format, chunkList, onTallatiaQueryCompleteListener)
    }

    /**
     * Wraps the chunk at index in a one-element list, which the chunk request expects; an index
     * outside chunkArrayList throws IndexOutOfBoundsException.
     */
    internal fun getChunkListForUpload(index: Int, @NotNull chunkItem: ChunkItem): ArrayList<Chunk> {
        val list = ArrayList<Chunk>()
        list.clear()
        list.add(chunkItem.chunkArrayList[index])
        return list
    }
}

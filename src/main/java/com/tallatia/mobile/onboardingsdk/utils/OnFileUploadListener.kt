/*
 * Declares callbacks for a file upload: integer progress, success with token, format, path and
 * progress, and failure with the upload index and items.
 */
package com.tallatia.mobile.onboardingsdk.utils

import com.tallatia.mobile.onboardingsdk.models.ChunkItem
import com.tallatia.mobile.onboardingsdk.models.UploadItem

interface OnFileUploadListener {
    fun onPublishProgress(progress: Int)
    fun onSuccessUpload(uploadToken: String, format : String, filepath: String, progress: Int)
    fun onFailedUpload(uploadIndex: Int, chunkItem: ChunkItem, uploadItem: UploadItem)
}

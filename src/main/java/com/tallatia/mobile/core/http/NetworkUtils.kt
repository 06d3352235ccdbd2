package com.tallatia.mobile.core.http

import android.content.Context
import android.webkit.MimeTypeMap

import com.tallatia.mobile.core.Log

import java.io.File
import java.io.IOException

import okhttp3.Request

import okio.buffer
import okio.sink

/**
 * Blocking network call. Run off the main thread.
 */
class NetworkUtils {
    companion object {

        private val TAG = NetworkUtils::class.java.simpleName

        /**
         * Used to download a file from provided URL to the location passed in
         * @param context App Context
         * @param url URL to download file from
         * @param dir Directory to download file to
         * @param name Name of file to save to (extension will be added automatically)
         * @param fileExt File extension to add to name
         * @return File downloaded
         */
        @Throws(IOException::class)
        @JvmStatic
        fun downloadFile(context: Context, url: String,
                         dir: String, name: String?,
                         fileExt: String?): File {

            var fileExtCopy = fileExt

            Log.d(TAG, "downloadFile() $name$fileExtCopy")

            val dir = File(dir)

            // The directory is created along with any missing parents. The result of mkdirs is not
            // checked.
            if (!dir.exists()) dir.mkdirs()

            val client = TallatiaOkHttp.getInstance(context).client
            // execute() blocks until the response headers arrive and throws IOException on network
            // failure.
            val response = client.newCall(Request.Builder().url(url).build()).execute()

            val contentType = response.header("content-type", null)

            // A known server content-type takes precedence over the caller's fileExt. The caller's
            // fileExt is used only when MimeTypeMap has no mapping.
            fileExtCopy = (MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType) ?: fileExtCopy)

            // With a name, the file is "name.ext" and an existing file is overwritten. Without
            // one, a uniquely named temp file is created in dir.
            val file = if (name != null) File(dir, String.format("%s.%s", name, fileExtCopy)) else File.createTempFile(System.currentTimeMillis().toString(), fileExtCopy?.let { ".$it" }, dir)

            Log.d(TAG, "downloading file to: " + file.absolutePath)

            val body = response.body()
            val bufferedSink = file.sink().buffer()
            // Both the source and the sink are closed by use, even if writeAll throws.
            body?.source().use { source ->
                bufferedSink.use { it.writeAll(source!!) }
            }

            return file
        }
    }
}

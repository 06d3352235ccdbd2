package com.tallatia.mobile.supervisedjourney.offline

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.core.http.NetworkUtils
import com.tallatia.mobile.supervisedjourney.callbacks.OnDownloadTaskCallback
import com.tallatia.mobile.supervisedjourney.models.ReactModuleLinks
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

class DownloadTask(var dialog: ProgressDialog,
                   var links: List<ReactModuleLinks>,
                   var listener: OnDownloadTaskCallback) : AsyncTask<String, String, String>() {

    private val TAG = DownloadTask::class.java.simpleName
    /**
     * Set in onPreExecute and used by doInBackground, so the task must be started through execute
     * rather than by calling doInBackground directly.
     */
    private lateinit var mContext: Context
    /**
     * One-based number of the module being fetched. The worker thread advances it after each
     * module and onProgressUpdate reads it, so with 3 links the message goes 1/3, 2/3, 3/3.
     */
    private var currentLink = 1
    var destination = ""

    override fun onPreExecute() {
        Log.e(TAG, "onPreExecute()")
        super.onPreExecute()
        mContext = dialog.context
        dialog.setTitle("Downloading")
        dialog.setMessage("Module $currentLink/${links.size}")
        dialog.isIndeterminate = false
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    override fun doInBackground(vararg params: String?): String {
        Log.e(TAG, "doInBackground()")
        for (link in links) {
            Log.e(TAG, "NAME: ${link.module_name} LINKS: ${link.module_url}")
            // Progress is published with no values, because the message is built from currentLink
            // rather than from the published arguments.
            publishProgress()

            var dir = ""
            if (destination.isNotEmpty()) {
                dir = "${dialog.context.filesDir.absolutePath}/$destination"
            } else {
                dir = "${dialog.context.filesDir.absolutePath}/www"
            }
            NetworkUtils.downloadFile(mContext, link.module_url, dir, link.module_name, link.file_ext)

            if (link.file_ext.toLowerCase().contains("zip")) {
                // The archive path is built as dir/name.ext, so a module "login" with ext "zip"
                // under www extracts from www/login.zip into www/login.
                unzip(File("${dir}/${link.module_name}.${link.file_ext}"), File("${dir}/${link.module_name}"))
            }

            currentLink++
        }
        return ""
    }


    override fun onPostExecute(result: String?) {
        Log.e(TAG, "onPostExecute()")
        // The listener is called before the dialog is dismissed.
        listener.onComplete()
        if (dialog.isShowing) {
            dialog.dismiss()


        }
        super.onPostExecute(result)
    }

    override fun onProgressUpdate(vararg values: String?) {
        Log.e(TAG, "onProgressUpdate()")
        super.onProgressUpdate(*values)
        dialog.setMessage("Module $currentLink/${links.size}")
    }

    private fun unzip(zipFile: File, targetDirectory: File) {
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs()
        }

        // use closes the whole stream chain even if extraction throws part way through.
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { stream ->
            val buffer = ByteArray(8192)
            var zipEntry = stream.nextEntry
            // The trailing separator stops a sibling such as "www/login2" from passing the prefix
            // check meant for "www/login".
            val targetPrefix = targetDirectory.canonicalPath + File.separator

            while (zipEntry != null) {
                val file = File(targetDirectory, zipEntry.name)
                Log.d("FILE", file.absolutePath)
                Log.d("DIR", targetDirectory.absolutePath)

                // Skip entries that would resolve outside the target directory
                if (!file.canonicalPath.startsWith(targetPrefix)) {
                    zipEntry = stream.nextEntry
                    continue
                }

                // A file entry needs its parent folder created first, because an archive may list
                // a file before the folder that holds it.
                val dir = if (zipEntry.isDirectory) file else file.parentFile

                // mkdirs returns false when it creates nothing, so the isDirectory check comes
                // first to let existing folders pass.
                if (!dir.isDirectory && !dir.mkdirs()) {
                    throw FileNotFoundException("Failed to ensure directory: ${dir.absolutePath}")
                }

                if (zipEntry.isDirectory) {
                    zipEntry = stream.nextEntry
                    continue
                }
                // Copies the entry in 8 KB chunks. read returns -1 at the end of the current
                // entry, not at the end of the archive.
                FileOutputStream(file).use { output ->

                    var count = stream.read(buffer)
                    while (count != -1) {
                        output.write(buffer, 0, count)
                        count = stream.read(buffer)
                    }
                }
                zipEntry = stream.nextEntry
            }
        }
    }
}

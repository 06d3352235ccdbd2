package com.tallatia.mobile.verifime.utils

import android.content.Context
import java.io.File

object FileUtils {
    /**
     * Deletes what was stored for the application code: the translations downloaded for it
     * (files/translations/{code}.json). Nothing is stored per application id. A path leaving the
     * translations folder is not touched.
     */
    fun deleteConfig(context: Context, applicationCode: String, applicationId: String): Boolean {
        val dir = File(context.filesDir, "translations").canonicalFile
        val file = File(dir, "$applicationCode.json").canonicalFile
        return file.path.startsWith(dir.path + File.separator) && file.delete()
    }
}

package com.tallatia.mobile.supervisedjourney.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes the given files into one zip archive, each under its own file name. A file that does not
 * exist (e.g. an absent -shm or -wal) is left out.
 */
object ZipManager {

    fun zip(files: Array<String>, zipFile: String) {
        ZipOutputStream(FileOutputStream(zipFile)).use { out ->
            for (path in files) {
                val file = File(path)
                if (!file.exists()) continue
                out.putNextEntry(ZipEntry(file.name))
                FileInputStream(file).use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}

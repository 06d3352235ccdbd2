/*
 * Keeps one process-wide map from translation codes to text, filled from a JSON asset or a
 * downloaded JSON file, and looks codes up in it. Both loaders read the whole source into a UTF-8
 * string and return an empty string on an IOException, which GsonUtils turns into an empty map.
 * One of the initialize methods must run first, or translate returns each code unchanged.
 */
package com.tallatia.mobile.verifime.utils

import android.content.Context
import com.tallatia.mobile.core.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class TranslationUtils {
    companion object {
        /**
         * This gates translate: while it is false, every code comes back unchanged, even if
         * translations still holds entries.
         */
        private var isInitialized = false
        private val TAG = TranslationUtils::class.java.simpleName
        var translations: HashMap<String,String> = HashMap()
        private fun loadTranslationsFromAssets(context: Context, translationsFilename: String): String {
            var json = ""
            try {
                val inputStream = context.assets.open(translationsFilename)
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                json = String(buffer, Charsets.UTF_8)
            } catch (e : IOException) {
                Log.e(TAG, e.message!!)
            }
            return json
        }
        private fun loadTranslationsFromFile(context: Context, file: File): String {
            var json = ""
            try {
                val inputStream = FileInputStream(file)
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                json = String(buffer, Charsets.UTF_8)
            } catch (e : IOException) {
                Log.e(TAG, e.message!!)
            }
            return json
        }
        @JvmStatic
        fun initialize(context: Context, translationsFilename: String): Boolean {
            // A blank name such as "" or "  " falls back to the en.json asset.
            if (translationsFilename.isBlank()) {
                translations =
                        GsonUtils.createHashMapfromJson(loadTranslationsFromAssets(context, "en.json")) as HashMap<String, String>
            } else {
                translations =
                        GsonUtils.createHashMapfromJson(loadTranslationsFromAssets(context, translationsFilename)) as HashMap<String, String>
            }
            // This is set true even when the asset failed to load. The map is then empty, and
            // translate returns each code unchanged.
            isInitialized = true
            return isInitialized
        }

        @JvmStatic
        fun initializeFromDownloadedFile(context: Context, translationFile: File): Boolean {
            // A missing file, or any exception while parsing or casting, returns false and turns
            // translation off. The map from the previous load stays in place, because the
            // assignment never runs.
            if (translationFile.exists()) {
                try {
                    translations =
                            GsonUtils.createHashMapfromJson(loadTranslationsFromFile(context, translationFile)) as HashMap<String, String>
                    isInitialized = true
                } catch (ex : Exception) {
                    Log.e(TAG, ex.message!!)
                    isInitialized = false
                }
            } else {
                isInitialized = false
            }
            return isInitialized
        }
        @JvmStatic
        fun translate(code: String): String {
            // The code itself is the fallback, so translate("btn_ok") with no such key returns
            // "btn_ok".
            var translation = code
            if (isInitialized) {
                if (translations.containsKey(code)) {
                    translation = translations[code]!!
                }
            }
            return translation
        }
    }
}

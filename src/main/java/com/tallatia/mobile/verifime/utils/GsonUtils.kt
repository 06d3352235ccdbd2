/*
 * Holds one Gson instance in the companion and turns a JSON object string into a HashMap. An empty
 * string gives an empty map without reaching Gson.
 */
package com.tallatia.mobile.verifime.utils

import android.content.Context
import com.google.gson.Gson
import com.tallatia.mobile.core.SingletonHolder

class GsonUtils private constructor(private var context: Context) {
    companion object : SingletonHolder<GsonUtils, Context>(::GsonUtils) {
        private val TAG = GsonUtils::class.java.simpleName
        /**
         * Every caller shares this Gson, and reassigning it changes parsing for all of them.
         */
        var gson: Gson = Gson()
        @JvmStatic
        fun createHashMapfromJson(jsonString: String): HashMap<*,*>? {
            return (if (jsonString.isNotEmpty()) {
                gson.fromJson<HashMap<*,*>>(jsonString, HashMap::class.java)
            }  else {
                HashMap<Any,Any>()
            })
        }
    }
}

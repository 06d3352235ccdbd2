/*
 * Keeps one process-wide JSON array of per-widget form-filling analytics and mirrors it into
 * SharedPreferences as a string. getInstance must run first, because it stores the context that
 * every load and save uses. On its first call it parses the stored string into
 * FormFillingAnalyticsModel.Details and rebuilds the array from them. add appends an object and
 * rewrites the stored string, and reset empties both the array and the stored value.
 */
package com.tallatia.mobile.datasdk.core.analytics

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class FormFillingAnalytics private constructor() {
    var formFillingAnalytics: JsonArray = JsonArray()
        private set

    /**
     * The whole array is serialized on every call, so each add costs more as the array grows.
     */
    fun add(widget_analyticsdata: JsonObject) {
        formFillingAnalytics.add(widget_analyticsdata)
        saveStoredAnalytics(formFillingAnalytics.toString())
    }

    /**
     * For example, a Details with two value entries becomes one outer element whose
     * analytics_data_value array holds two objects, each with beginning_value, timestamp and
     * ending_value.
     */
    private fun objectToJsonArray(model: List<FormFillingAnalyticsModel.Details>): JsonArray {
        val outerArray = JsonArray()
        for (details in model) {
            val innerArray = JsonArray()
            for (dataValue in details.analytics_data_value) {
                val valueObj = JsonObject()
                valueObj.addProperty(KEY_BEGINNING_VALUE, dataValue.beginning_value)
                valueObj.addProperty(KEY_TIMESTAMP, dataValue.timestamp)
                valueObj.addProperty(KEY_ENDING_VALUE, dataValue.ending_value)
                innerArray.add(valueObj)
            }
            val detailsObj = JsonObject()
            detailsObj.addProperty(KEY_ANALYTICS_DATA_KEY, details.analytics_data_key)
            detailsObj.addProperty(KEY_ANALYTICS_DATA_TYPE, details.analytics_data_type)
            detailsObj.add(KEY_ANALYTICS_DATA_VALUE, innerArray)
            outerArray.add(detailsObj)
        }
        return outerArray
    }

    override fun toString(): String {
        return formFillingAnalytics.toString()
    }

    fun reset() {
        formFillingAnalytics = JsonArray()
        saveStoredAnalytics("")
    }

    companion object {
        val WIDGET_EDITTEXT = 0
        val WIDGET_RADIOGROUP = 1
        val WIDGET_SEEKBAR = 2
        val PREFKEY_FORMFILLING = "pref_formfilling"
        private val instance = FormFillingAnalytics()
        private var mContext: Context? = null
        val KEY_ANALYTICS_DATA_KEY = "analytics_data_key"
        val KEY_ANALYTICS_DATA_TYPE = "analytics_data_type"
        val KEY_ANALYTICS_DATA_VALUE = "analytics_data_value"
        val KEY_BEGINNING_VALUE = "beginning_value"
        val KEY_TIMESTAMP = "timestamp"
        val KEY_ENDING_VALUE = "ending_value"
        private var isInitialized = false

        fun getInstance(context: Context): FormFillingAnalytics {
            // The application context is kept rather than the caller's, and it is replaced on
            // every call.
            mContext = context.applicationContext
            // Stored data is read only once per process; later calls return the in-memory array
            // without rereading preferences.
            if (!isInitialized) {
                val stored_analytics_data = loadStoredAnalytics()
                if (stored_analytics_data != null) {
                    val collectionType: Type = object : TypeToken<List<FormFillingAnalyticsModel.Details>>() {}.type
                    val gson = Gson()
                    val list = gson.fromJson<List<FormFillingAnalyticsModel.Details>>(stored_analytics_data, collectionType)
                    // A null or empty parse leaves the array empty.
                    if (null != list && list.size > 0) {
                        instance.formFillingAnalytics = instance.objectToJsonArray(list)
                    }
                }
                isInitialized = true
            }
            return instance
        }

        private fun loadStoredAnalytics(): String? {
            // The same string names both the preferences file and the key within it.
            val sp = mContext!!.getSharedPreferences(PREFKEY_FORMFILLING, Context.MODE_PRIVATE)
            return sp.getString(PREFKEY_FORMFILLING, null)
        }

        private fun saveStoredAnalytics(analytics_data_string: String) {
            val sp = mContext!!.getSharedPreferences(PREFKEY_FORMFILLING, Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(PREFKEY_FORMFILLING, analytics_data_string)
            // commit writes synchronously and blocks the calling thread until the write finishes.
            editor.commit()
        }
    }
}

/*
 * Represents one named event with string properties and keeps a Gson view of it shaped as {"name":
 * name, "data": {key: value}}. The constructor and both setEventProperty overloads write into a
 * concurrent map and then rebuild the JSON, so visitorDataJSON matches the map after each call.
 */
package com.tallatia.mobile.datasdk.core.analytics

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class ActionData @JvmOverloads constructor(val name: String, properties: Map<String, String>? = null) {
    private val propertyMap = ConcurrentHashMap<String, String>()

    val properties: Map<String, String>
        get() = propertyMap

    var visitorDataJSON: JsonObject? = null
        private set

    init {
        if (null != properties) propertyMap.putAll(properties)
        rebuildJSONData()
    }

    fun setEventProperty(newProperties: Map<String, String>) {
        propertyMap.putAll(newProperties)
        rebuildJSONData()
    }

    /** A null value (e.g. a client_id missing from the callback) leaves the key out. */
    fun setEventProperty(key: String, value: String?) {
        if (value != null) propertyMap[key] = value
        rebuildJSONData()
    }

    private fun rebuildJSONData() {
        // Each rebuild creates a new object, so a reference taken earlier keeps the older
        // properties.
        visitorDataJSON = JsonObject()
        visitorDataJSON!!.addProperty("name", name)
        val data = JsonObject()
        for ((key, value) in propertyMap) {
            data.addProperty(key, value)
        }
        visitorDataJSON!!.add("data", data)
    }
}

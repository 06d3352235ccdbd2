/*
 * Plain mutable classes that Gson fills when FormFillingAnalytics reads its stored JSON; the field
 * names match the JSON keys, since Gson binds fields by name by default.
 */
package com.tallatia.mobile.datasdk.core.analytics

class FormFillingAnalyticsModel {
    var details: MutableList<Details>

    init {
        details = ArrayList()
    }

    class Details {
        var analytics_data_key: String? = null
        var analytics_data_type: String? = null
        var analytics_data_value: MutableList<AnalyticsDataValue>

        init {
            analytics_data_value = ArrayList()
        }

        class AnalyticsDataValue {
            var beginning_value: String? = null
            var timestamp: Long = 0
            var ending_value: String? = null
        }
    }
}

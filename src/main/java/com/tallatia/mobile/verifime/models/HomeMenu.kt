/*
 * Holds three nullable menu link strings in one lazily created, process-wide instance from
 * getInstance, so all callers share them.
 */
package com.tallatia.mobile.verifime.models

class HomeMenu private constructor() {
    init {
        println("This ($this) is a singleton")
    }

    var terms_and_conditions_url: String? = null
    var privacy_policy_url: String? = null
    var contact_us: String? = null

    companion object {
        fun getInstance(): HomeMenu = Holder.INSTANCE
    }

    private object Holder {
        val INSTANCE = HomeMenu()
    }
}

/*
 * Builds the visitor JSON once at construction: client_id, deployment_environment and a nested
 * android object from AndroidData. Gson stores a null clientId or environment as JSON null.
 */
package com.tallatia.mobile.datasdk.core.analytics

import android.content.Context
import com.google.gson.JsonObject
import com.tallatia.mobile.datasdk.AndroidData

class VisitorData(context: Context, protected var clientId: String?, protected var environment: String?) {
    private val android: AndroidData
    var partnerScriptId: String? = ""
    val visitorDataJSON: JsonObject

    init {
        this.visitorDataJSON = JsonObject()
        this.android = AndroidData(context)

        visitorDataJSON.addProperty("client_id", this.clientId)
        visitorDataJSON.addProperty("deployment_environment", this.environment)
        visitorDataJSON.add("android", this.android.androidDataJSON)
    }

    /**
     * Writes partner_script_id straight into the JSON and replaces any earlier value; the
     * partnerScriptId property is left unchanged.
     */
    fun setPartnerScriptIdValue(partnerScriptId: String) {
        visitorDataJSON.addProperty("partner_script_id", partnerScriptId)
    }

    companion object {
        const val ENV_QA = "qa"
        const val ENV_DEVELOPMENT = "development"
        const val ENV_PRODUCTION = "production"
    }
}

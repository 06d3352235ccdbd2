package com.tallatia.mobile.core

import android.content.Context

/**
 * Single instance per process, created from the first Context passed to getInstance; later Context
 * arguments are ignored.
 */
class ConfigurationManager private constructor(private val context: Context) {

    companion object: SingletonHolder<ConfigurationManager, Context>(::ConfigurationManager) {
        private val TAG = ConfigurationManager::class.java.simpleName
        /** Tag for logging purposes. Default: TallatiaSDK */
        var GLOBAL_LOG_TAG = "TallatiaSDK"
            /**
             * Readable everywhere but only assignable inside this class.
             */
            private set
    }

    /**
     * Call this method to change the API region.
     * @param [region] - The customers' API region.
     */
    fun setApiRegion(region: String) {
        // Both API managers must be given the same region, otherwise their calls would go to
        // different regions.
        AuthV3ApiManager.getInstance(context).apply { setApiRegion(region) }
        VerifiMeApiManager.getInstance(context).apply { setApiRegion(region) }
    }

    /**
     * Set your partner script id here.
     * @param [psId] - The partner script id.
     */
    fun setPartnerScriptId(psId: String) {
        // The same id is applied to all three products; there is no way to set them separately
        // here.
        TallatiaCoreInfo.setDataPartnerScriptId(psId)
        TallatiaCoreInfo.setOnboardingPartnerScriptId(psId)
        TallatiaCoreInfo.setVerifiMePartnerScriptId(psId)
    }

    /**
     * Set to true to print device logs.
     * @param [isEnableLogs] - Set to true to print device logs.
     */
    fun enableDebugLogs(isEnableLogs: Boolean) {
        Log.setDisplayLog(isEnableLogs)
    }
}

package com.tallatia.mobile.onboardingsdk.models

import com.google.gson.annotations.SerializedName

/**
 * Body of /service/data_sync: the synced file's id and where it was stored.
 */
class DataSync {
    @SerializedName("sync_id")
    var syncId: String? = null
    var source: String? = null
}

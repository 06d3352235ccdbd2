package com.tallatia.mobile.onboardingsdk.models

/**
 * Response of the binary /complete call for a data sync upload: the id of the stored file.
 */
class PostBinapiDataSyncResponse {
    var file: String? = null
}

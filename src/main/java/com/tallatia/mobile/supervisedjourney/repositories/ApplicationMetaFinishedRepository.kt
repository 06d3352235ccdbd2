/*
 * Read-only source of the ApplicationMeta list shown as finished, delivered as observable
 * LiveData.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta

interface ApplicationMetaFinishedRepository {
    fun getAllApplicationMetaFinished(): LiveData<List<ApplicationMeta>>
}

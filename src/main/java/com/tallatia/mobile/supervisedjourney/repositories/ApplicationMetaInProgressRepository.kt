/*
 * Contract for in-progress ApplicationMeta: an observable list, lookup by application id,
 * insertion, and status changes.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta

interface ApplicationMetaInProgressRepository {
    fun getAllApplicationMetaInProgress(): LiveData<List<ApplicationMeta>>

    fun create(item: ApplicationMeta)

    fun findApplicationMetaById(applicationId: String): LiveData<ApplicationMeta>

    /**
     * The status comes first, then the application id.
     */
    fun updateApplicationMetaStatus(statusId: String, applicationId: String)
}

/*
 * Source of ApplicationMeta history as LiveData, plus a way to add entries to it.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta

interface ApplicationMetaHistoryRepository {
    fun getAllApplicationMetaHistory(): LiveData<List<ApplicationMeta>>

    fun create(item: ApplicationMeta)
}

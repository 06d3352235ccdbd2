/*
 * Keeps one history LiveData from the DAO, queried at construction, and inserts new
 * ApplicationMeta rows on background threads.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.app.Application
import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.databases.ApplicationMetaDao
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import kotlin.concurrent.thread

class ApplicationMetaHistoryRepositoryDbImpl(application: Application) : ApplicationMetaHistoryRepository {
    private val applicationMetaDao: ApplicationMetaDao
    private var allApplicationMetaHistory: LiveData<List<ApplicationMeta>>

    init {
        val database = SupervisedJourneyDatabase.getInstance(application.applicationContext)
        applicationMetaDao = database.applicationMetaDao()
        allApplicationMetaHistory = applicationMetaDao.getAllApplicationMetaHistory()
    }

    /**
     * The same instance is returned on every call; it is never queried again.
     */
    override fun getAllApplicationMetaHistory(): LiveData<List<ApplicationMeta>> {
        return allApplicationMetaHistory
    }

    override fun create(item: ApplicationMeta) {
        // Each call starts a new thread, so create returns before the insert finishes, and any
        // insert error stays on that thread rather than reaching the caller.
        thread {
            applicationMetaDao.insertApplicationMeta(item)
        }
    }
}

/*
 * Supplies finished ApplicationMeta as LiveData from the DAO's
 * getAllApplicationMetaFinishedAndAbandoned query, which runs once at construction and again on
 * each request. The database is obtained through SupervisedJourneyDatabase.getInstance with the
 * application context rather than an activity.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.app.Application
import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.databases.ApplicationMetaDao
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta

class ApplicationMetaFinishedRepositoryDbImpl(application: Application) : ApplicationMetaFinishedRepository {
    private val applicationMetaDao: ApplicationMetaDao
    private var allApplicationMetaFinished: LiveData<List<ApplicationMeta>>

    init {
        val database = SupervisedJourneyDatabase.getInstance(application.applicationContext)
        applicationMetaDao = database.applicationMetaDao()
        allApplicationMetaFinished = applicationMetaDao.getAllApplicationMetaFinishedAndAbandoned()
    }

    /**
     * Each call replaces the cached LiveData with a fresh query, so callers get a new instance
     * rather than the one built in init.
     */
    override fun getAllApplicationMetaFinished(): LiveData<List<ApplicationMeta>> {
        allApplicationMetaFinished = applicationMetaDao.getAllApplicationMetaFinishedAndAbandoned()
        return allApplicationMetaFinished
    }
}

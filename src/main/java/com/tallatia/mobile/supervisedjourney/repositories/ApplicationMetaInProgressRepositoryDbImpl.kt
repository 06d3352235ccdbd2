/*
 * Serves ApplicationMeta whose status is ApplicationStatus.IN_PROGRESS, as LiveData queried once
 * at construction, and writes new rows and status changes through the same DAO. Inserts go to a
 * background thread, while status updates run on whichever thread calls them.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.app.Application
import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.databases.ApplicationMetaDao
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.ApplicationStatus
import kotlin.concurrent.thread

class ApplicationMetaInProgressRepositoryDbImpl(application: Application) : ApplicationMetaInProgressRepository {
    private var allApplicationMetaInProgress: LiveData<List<ApplicationMeta>>
    private val applicationMetaDao: ApplicationMetaDao

    init {
        val database = SupervisedJourneyDatabase.getInstance(application.applicationContext)
        applicationMetaDao = database.applicationMetaDao()
        // The filtered query is built once here and reused by every
        // getAllApplicationMetaInProgress call.
        allApplicationMetaInProgress = applicationMetaDao.getAllApplicationMetaWithStatusId(ApplicationStatus.IN_PROGRESS)
    }

    override fun getAllApplicationMetaInProgress(): LiveData<List<ApplicationMeta>> {
        return allApplicationMetaInProgress
    }

    override fun create(item: ApplicationMeta) {
        thread {
            applicationMetaDao.insertApplicationMeta(item)
        }
    }

    override fun findApplicationMetaById(applicationId: String): LiveData<ApplicationMeta> {
        // Queries on every call, so each call returns its own LiveData for that id.
        return applicationMetaDao.findApplicationMetaByApplicationId(applicationId)
    }

    override fun updateApplicationMetaStatus(statusId: String, applicationId: String) {
        // Runs on the caller's thread, unlike create.
        applicationMetaDao.updateApplicationMetaStatus(statusId, applicationId)
    }
}

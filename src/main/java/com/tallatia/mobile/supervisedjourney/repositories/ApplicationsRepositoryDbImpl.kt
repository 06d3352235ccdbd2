/*
 * Passes Applications reads and writes straight to the DAO of the shared SupervisedJourneyDatabase
 * instance, with no caching or threading of its own, so inserts and updates run on the caller's
 * thread.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.app.Application
import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.databases.ApplicationsDao
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.Applications

class ApplicationsRepositoryDbImpl(application: Application) : ApplicationsRepository {
    private val applicationsDao: ApplicationsDao

    init {
        val database = SupervisedJourneyDatabase.getInstance(application.applicationContext)
        applicationsDao = database.applicationsDao()
    }

    override fun getApplication(applicationId: String): LiveData<Applications> {
        // Runs a fresh query per call, so callers observing the same id hold separate LiveData
        // objects.
        return applicationsDao.findApplicationWithApplicationId(applicationId)
    }

    override fun createApplication(application: Applications) {
        applicationsDao.insertApplication(application)
    }

    override fun updateApplication(application: Applications) {
        applicationsDao.updateApplication(application)
    }
}

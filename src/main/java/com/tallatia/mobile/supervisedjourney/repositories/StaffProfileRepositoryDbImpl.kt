/*
 * Stores and looks up StaffProfile records through the DAO of the shared database, without
 * caching; saves run synchronously on the calling thread.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.app.Application
import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.databases.StaffProfileDao
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.StaffProfile

class StaffProfileRepositoryDbImpl(application: Application) : StaffProfileRepository {
    private val staffProfileDao: StaffProfileDao

    init {
        val database = SupervisedJourneyDatabase.getInstance(application.applicationContext)
        staffProfileDao = database.staffProfileDao()
    }

    override fun saveStaffProfile(profile: StaffProfile) {
        staffProfileDao.insertStaffProfile(profile)
    }

    override fun getStaffProfile(mobilePhone: String): LiveData<StaffProfile> {
        // The phone string goes to the DAO exactly as given, with no normalizing here.
        return staffProfileDao.findStaffProfileWithMobileNumber(mobilePhone)
    }
}

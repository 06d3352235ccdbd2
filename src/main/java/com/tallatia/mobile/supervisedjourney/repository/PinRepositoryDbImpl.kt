/*
 * Backs the PIN operations with the default database's staff-profile DAO. The DAO is fetched once
 * at construction from the application context. Both methods pass their phone and PIN arguments
 * straight to the DAO and add no logic of their own.
 */
package com.tallatia.mobile.supervisedjourney.repository

import android.app.Application

import com.tallatia.mobile.supervisedjourney.databases.StaffProfileDao
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.models.StaffProfile

class PinRepositoryDbImpl(application: Application) : PinRepository {

    private val staffProfileDao: StaffProfileDao

    init {

        staffProfileDao = SupervisedJourneyDatabase.getInstance(application.applicationContext).staffProfileDao()
    }

    override fun updatePin(mobilePhone: String, pin: String) {
        staffProfileDao.updatePin(mobilePhone, pin)
    }

    override fun verifyPin(mobilePhone: String, pin: String): StaffProfile {
        return staffProfileDao.verifyPin(mobilePhone, pin)
    }

}

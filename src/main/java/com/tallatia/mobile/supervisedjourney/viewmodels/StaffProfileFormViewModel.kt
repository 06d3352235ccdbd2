/*
 * Loads and saves a staff profile keyed by mobile phone through a repository. getProfile stores
 * the LiveData it gets in a field before returning it, so each call replaces the previous one.
 * saveProfile writes through the repository without touching that field.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.models.StaffProfile
import com.tallatia.mobile.supervisedjourney.repositories.StaffProfileRepository
import com.tallatia.mobile.supervisedjourney.repositories.StaffProfileRepositoryDbImpl

class StaffProfileFormViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Profile
     */
    private lateinit var profile: LiveData<StaffProfile>

    /**
     * Repository
     */
    private var repository: StaffProfileRepository = StaffProfileRepositoryDbImpl(application)

    fun getProfile(mobilePhone: String): LiveData<StaffProfile> {
        profile = repository.getStaffProfile(mobilePhone)
        return profile
    }

    fun saveProfile(profile: StaffProfile) {
        Log.d("StaffProfileFormViewModel", "NEXT Button/saveProfile()")
        repository.saveStaffProfile(profile)
    }

}

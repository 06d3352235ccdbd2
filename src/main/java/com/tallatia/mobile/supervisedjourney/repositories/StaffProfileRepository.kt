/*
 * Contract for saving a staff profile and reading one back by mobile phone number.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.models.StaffProfile

interface StaffProfileRepository {
    fun saveStaffProfile(profile: StaffProfile)

    fun getStaffProfile(mobilePhone: String): LiveData<StaffProfile>
}

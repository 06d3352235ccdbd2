/*
 * Updates and checks a staff member's PIN, keyed by mobile phone, by delegating to a PIN
 * repository created from the Application context.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.models.StaffProfile
import com.tallatia.mobile.supervisedjourney.repository.PinRepository
import com.tallatia.mobile.supervisedjourney.repository.PinRepositoryDbImpl

class  StaffPinViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Repository
     */
    var repository: PinRepository = PinRepositoryDbImpl(application)

    fun updatePin(mobilePhone: String, pin: String) {
        Log.d("StaffProfileFormViewModel", "Update PIN")
        repository.updatePin(mobilePhone, pin)
    }

    fun verifyPin(mobilePhone: String, pin: String): StaffProfile {
        // The call is synchronous and declared to return a non-null StaffProfile. The repository
        // call therefore runs on the caller's thread, and the repository decides what a failed
        // check produces.
        return repository.verifyPin(mobilePhone, pin)
    }
}

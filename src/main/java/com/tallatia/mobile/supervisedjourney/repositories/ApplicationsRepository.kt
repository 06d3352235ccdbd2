/*
 * Contract for storing and reading Applications records, with reads by application id returned as
 * LiveData.
 */
package com.tallatia.mobile.supervisedjourney.repositories

import android.arch.lifecycle.LiveData
import com.tallatia.mobile.supervisedjourney.models.Applications

interface ApplicationsRepository {
    fun createApplication(application: Applications)

    fun updateApplication(application: Applications)

    fun getApplication(applicationId: String): LiveData<Applications>
}

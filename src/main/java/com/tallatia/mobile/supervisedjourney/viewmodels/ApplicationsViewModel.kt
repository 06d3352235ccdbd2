/*
 * Passes calls about stored applications and their in-progress metadata straight to two
 * repositories, both built from the Application context. Application reads return the repository's
 * LiveData for the screen to observe. The metadata read is different: it unwraps the LiveData's
 * current value at once instead of observing it.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData

import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.Applications
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaInProgressRepository
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaInProgressRepositoryDbImpl
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationsRepository
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationsRepositoryDbImpl

class  ApplicationsViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Repository
     */
    private var repository: ApplicationsRepository = ApplicationsRepositoryDbImpl(application)
    /**
     * Second repository, used only for metadata reads and status updates. It is kept apart from
     * the repository that handles whole applications.
     */
    private var metaRepository: ApplicationMetaInProgressRepository = ApplicationMetaInProgressRepositoryDbImpl(application)

    fun getApplicationById(applicationId: String): LiveData<Applications> {
        return repository.getApplication(applicationId)
    }

    fun createApplication(application: Applications) {
        repository.createApplication(application)
    }

    fun updateApplication(application: Applications) {
        repository.createApplication(application)
    }

    fun getApplicationMetaByApplicationId(applicationId: String): ApplicationMeta {
        // LiveData.value is read synchronously here, with no observer, so a value must already be
        // present. If value is null, `!!` throws NullPointerException.
        return metaRepository.findApplicationMetaById(applicationId).value!!
    }

    fun updateApplicationMetaStatus(statusId: String, applicationId: String) {
        metaRepository.updateApplicationMetaStatus(statusId, applicationId)
    }
}

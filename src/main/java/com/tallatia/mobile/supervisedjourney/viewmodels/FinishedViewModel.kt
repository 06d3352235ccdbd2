/*
 * Exposes the finished application metadata list to screens as LiveData, taken unchanged from a
 * repository created with the Application context. Each call asks the repository again rather than
 * caching the result.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData

import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaFinishedRepository
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaFinishedRepositoryDbImpl

class FinishedViewModel(application: Application) : AndroidViewModel(application) {
    private var repository: ApplicationMetaFinishedRepository = ApplicationMetaFinishedRepositoryDbImpl(application)
    fun getAllApplicationMetaFinished(): LiveData<List<ApplicationMeta>> {
        return repository.getAllApplicationMetaFinished()
    }
}

/*
 * Works like the history view model but for in-progress application metadata. The list LiveData is
 * obtained once, when the view model is constructed, and returned unchanged on each call. create
 * passes new metadata to the repository.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaInProgressRepository
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaInProgressRepositoryDbImpl

class InProgressViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: ApplicationMetaInProgressRepository = ApplicationMetaInProgressRepositoryDbImpl(application)
    /**
     * Declared without an initializer. Kotlin accepts this because the init block assigns it
     * before any member can read it.
     */
    private var allApplicationMetaByStatusId: LiveData<List<ApplicationMeta>>

    init {
        allApplicationMetaByStatusId = repository.getAllApplicationMetaInProgress()
    }

    fun getAllApplicationMetaInProgress(): LiveData<List<ApplicationMeta>> {
        return allApplicationMetaByStatusId
    }

    fun create(item: ApplicationMeta) {
        Log.d("ApplicationMetaViewModel", "Create Item")
        repository.create(item)
    }

}

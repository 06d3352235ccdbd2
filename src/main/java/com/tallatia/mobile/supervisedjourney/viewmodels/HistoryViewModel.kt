/*
 * Holds the history list of application metadata and lets screens add new entries. The LiveData is
 * fetched once in init and then handed out by reference, so every caller of
 * getAllApplicationMetaHistory gets the same object. create writes new metadata through the
 * repository.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaHistoryRepository
import com.tallatia.mobile.supervisedjourney.repositories.ApplicationMetaHistoryRepositoryDbImpl

class HistoryViewModel(application: Application): AndroidViewModel(application) {

    private var repository: ApplicationMetaHistoryRepository = ApplicationMetaHistoryRepositoryDbImpl(application)
    private var allApplicationMetaByStatusId: LiveData<List<ApplicationMeta>>

    init {
        allApplicationMetaByStatusId = repository.getAllApplicationMetaHistory()
    }

    fun create(item: ApplicationMeta) {
        // The log tag is the same as in InProgressViewModel, so filtering on it shows creates from
        // both view models.
        Log.d("ApplicationMetaViewModel", "Create Item")
        repository.create(item)
    }

    fun getAllApplicationMetaHistory(): LiveData<List<ApplicationMeta>> {
        return allApplicationMetaByStatusId
    }
}

/*
 * Runs database backups through a repository built with a RoomHelper. The steps can run one by one
 * from this class, or as a single repository call that reports completion through a callback.
 */
package com.tallatia.mobile.supervisedjourney.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.persistence.db.SimpleSQLiteQuery

import com.tallatia.mobile.supervisedjourney.repository.BackupRepository
import com.tallatia.mobile.supervisedjourney.repository.BackupRepositoryDbImpl
import com.tallatia.mobile.supervisedjourney.utils.RoomHelper

class BackupViewModel(application: Application): AndroidViewModel(application) {

    private var repository: BackupRepository = BackupRepositoryDbImpl(application, RoomHelper())


    /**
     * The order matters: the export runs while staff_profile still has its rows, then the table
     * is emptied, then the items are zipped.
     */
    fun performBackup() {
        repository.exportDatabaseFile()
        repository.deleteAllStaffProfile(SimpleSQLiteQuery("DELETE FROM staff_profile"))
        repository.zipItems()

    }

    fun performBackupAndUpload(onComplete: () -> Unit) {
        repository.exportDatabaseFile()
        repository.deleteAllStaffProfile(SimpleSQLiteQuery("DELETE FROM staff_profile"))
        repository.zipItems()

    }

    fun executeBackup(onComplete: () -> Unit) {
       // This method never calls onComplete itself. It runs only when the repository invokes the
       // lambda passed here.
       repository.executeBackup {
           onComplete()
        }
    }
}

/*
 * Runs a backup across two Room databases using DAOs fetched once at construction: the default
 * database's application-meta DAO, and the backup database's application-meta and staff-profile
 * DAOs. File work, meaning export, collecting backup items and zipping, is handed to the
 * RoomHelper along with the application context. executeBackup fixes the order. It exports the
 * file, deletes history and in-progress rows from the backup database, zips, and then rewrites
 * statuses in the default database. Each other public method runs one step alone.
 */
package com.tallatia.mobile.supervisedjourney.repository

import android.app.Application
import android.arch.persistence.db.SupportSQLiteQuery
import android.content.Context

import com.tallatia.mobile.core.Log
import com.tallatia.mobile.supervisedjourney.databases.ApplicationMetaDao
import com.tallatia.mobile.supervisedjourney.databases.StaffProfileDao
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyBackupDatabase
import com.tallatia.mobile.supervisedjourney.databases.SupervisedJourneyDatabase
import com.tallatia.mobile.supervisedjourney.utils.RoomHelper

class BackupRepositoryDbImpl(application: Application,
                             helper: RoomHelper) : BackupRepository {

    private val applicationMetaDao: ApplicationMetaDao
    private val applicationMetaBackupDao: ApplicationMetaDao
    private val staffProfileBackupDao: StaffProfileDao
    private val roomHelper: RoomHelper
    private val context: Context

    /**
     * The DAOs come from each database's getInstance with the application context, so this object
     * holds no Activity reference.
     */
    init {
        applicationMetaDao = SupervisedJourneyDatabase.getInstance(application.applicationContext).applicationMetaDao()
        applicationMetaBackupDao = SupervisedJourneyBackupDatabase.getInstance(application.applicationContext).applicationMetaBackupDao()
        staffProfileBackupDao = SupervisedJourneyBackupDatabase.getInstance(application.applicationContext).staffProfileBackupDao()
        roomHelper = helper
        context = application.applicationContext
    }

    /**
     * Steps run one after another on the caller's thread. onComplete is handed to the private zip
     * overload and invoked there.
     */
    override fun executeBackup(onComplete: () -> Unit) {
        exportDatabaseFile()
        deleteHistoryItemsOnBackupDatabase()
        deleteInProgressItemsOnBackupDatabase()
        zipItems(onComplete)
        tagItemsOnDefaultDatabase()
    }

    override fun exportDatabaseFile() {
        roomHelper.exportDatabaseFile(context)
    }

    /**
     * Passes the caller's query to the backup staff-profile DAO, logs the count it returns, and
     * returns that count unchanged.
     */
    override fun deleteAllStaffProfile(query: SupportSQLiteQuery): Int {
        val itemValue = staffProfileBackupDao.deleteAllStaffProfile(query)
        Log.d("itemValue", itemValue.toString())
        return itemValue
    }

    override fun deleteStaffProfile() {
        return staffProfileBackupDao.deleteStaffProfile()
    }

    /**
     * Collects the items from RoomHelper and zips them. It does the same work as the private
     * overload below, but has no callback.
     */
    override fun zipItems() {
        val backupItems = roomHelper.getDatabaseFileBackupItem(context)
        roomHelper.zipItems(backupItems, context)
    }

    /**
     * Used only by executeBackup. onComplete runs right after RoomHelper.zipItems returns.
     */
    private fun zipItems(onComplete: () -> Unit) {
        val backupItems = roomHelper.getDatabaseFileBackupItem(context)
        roomHelper.zipItems(backupItems, context)
        onComplete()
    }

    override fun deleteHistoryItemsOnBackupDatabase() {
        applicationMetaBackupDao.deleteHistoryItems()
    }

    override fun deleteInProgressItemsOnBackupDatabase() {
        applicationMetaBackupDao.deleteInProgressItems()
    }

    /**
     * Works on the default database, not the backup one. It passes two status pairs to the DAO:
     * "finished" with "complete", and "abandoned" with "incomplete".
     */
    override fun tagItemsOnDefaultDatabase() {
        applicationMetaDao.updateApplicationMetaStatusId("finished", "complete")
        applicationMetaDao.updateApplicationMetaStatusId("abandoned", "incomplete")
    }
}

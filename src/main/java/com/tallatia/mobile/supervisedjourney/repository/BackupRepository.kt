/*
 * Declares the backup steps: exporting the database file, removing staff profiles and history or
 * in-progress items, zipping, tagging the default database, and one full run.
 */
package com.tallatia.mobile.supervisedjourney.repository

import android.arch.persistence.db.SupportSQLiteQuery

interface BackupRepository {
    fun exportDatabaseFile()
    fun deleteAllStaffProfile(query: SupportSQLiteQuery) : Int
    fun deleteStaffProfile()
    fun deleteHistoryItemsOnBackupDatabase()
    fun deleteInProgressItemsOnBackupDatabase()
    fun zipItems()
    fun tagItemsOnDefaultDatabase()
    fun executeBackup(onComplete: () -> Unit)
}

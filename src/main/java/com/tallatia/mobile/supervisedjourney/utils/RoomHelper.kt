package com.tallatia.mobile.supervisedjourney.utils

import android.content.Context
import com.tallatia.mobile.supervisedjourney.models.BackupItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Class to handle room db related transactions like copying the db files to their backup
 * location, restoring them and zipping the backups.
 */
class RoomHelper {

    /**
     * copy database files (db, -shm, -wal) to their backup database paths
     */
    fun exportDatabaseFile(context: Context) {
        var currentDB: String
        var backupDB: String
        try {
            currentDB = context.getDatabasePath("SupervisedJourney.db").path
            backupDB = context.getDatabasePath("backup_SupervisedJourney.db").path
            // One try covers all three copies, so a failure on any file skips the ones after it;
            // the error is only printed, never rethrown.
            copyDataFromOneToAnother(currentDB, backupDB) {}

            // A journal file the live database lacks is not copied, and an older copy of it is
            // removed so that it cannot be read with the new backup.
            currentDB = context.getDatabasePath("SupervisedJourney.db" + "-shm").path
            backupDB = context.getDatabasePath("backup_SupervisedJourney.db" + "-shm").path
            if (File(currentDB).exists()) copyDataFromOneToAnother(currentDB, backupDB) {} else File(backupDB).delete()

            currentDB = context.getDatabasePath("SupervisedJourney.db" + "-wal").path
            backupDB = context.getDatabasePath("backup_SupervisedJourney.db" + "-wal").path
            if (File(currentDB).exists()) copyDataFromOneToAnother(currentDB, backupDB) {} else File(backupDB).delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * copy backup database files from the app's files directory to the database path
     *
     * @return false when a copy failed, so the restore is incomplete
     */
    fun importDatabaseFile(context: Context): Boolean {
        var currentDB: String
        var backupDB: String
        try {
            currentDB = "${context.filesDir.path}/backup_SupervisedJourney.db"
            backupDB = context.getDatabasePath("SupervisedJourney.db").path
            // Same rule as the export: a missing backup database stops the remaining restores, and
            // the error is printed and reported as false.
            copyDataFromOneToAnother(currentDB, backupDB) {}

            // A journal file the backup lacks is not restored, and the live one is removed so that
            // it cannot be read with the restored database.
            currentDB = "${context.filesDir.path}/backup_SupervisedJourney.db-shm"
            backupDB = context.getDatabasePath("SupervisedJourney.db-shm").path
            if (File(currentDB).exists()) copyDataFromOneToAnother(currentDB, backupDB) {} else File(backupDB).delete()

            currentDB = "${context.filesDir.path}/backup_SupervisedJourney.db-wal"
            backupDB = context.getDatabasePath("SupervisedJourney.db-wal").path
            if (File(currentDB).exists()) copyDataFromOneToAnother(currentDB, backupDB) {} else File(backupDB).delete()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * copy data from one path to another path
     * @param fromPath path where data is present
     * @param toPath path where data should be copied
     * @param onComplete callback to be called when copy completes
     *
     * @throws IOException on I/O Operations
     */
    private fun copyDataFromOneToAnother(fromPath: String, toPath: String, onComplete: () -> Unit) {
        // The source stream opens first, so a missing source file throws FileNotFoundException
        // before the destination is created or truncated.
        val inputStream = FileInputStream(File(fromPath))
        val outputStream = FileOutputStream(toPath)
        inputStream.use { input ->
            outputStream.use { output ->
                input.copyTo(output)
                // Runs only after the whole file has been copied, while both streams are still
                // open; a failed copy throws and never reaches it.
                onComplete()
            }
        }
    }

    /**
     * get backup items (current path and backup path) for the database files
     */
    fun getDatabaseFileBackupItem(context: Context): ArrayList<BackupItem> {
        // Items come in a fixed order: main file, then -shm, then -wal. Each pairs the live path
        // (fromPath) with its backup_ path (toPath), both in the database directory.
        val list = arrayListOf<BackupItem>()

        var currentDB = context.getDatabasePath("SupervisedJourney.db").path
        var backupDB = context.getDatabasePath("backup_SupervisedJourney.db").path

        list.add(BackupItem(currentDB, backupDB))

        currentDB = context.getDatabasePath("SupervisedJourney.db" + "-shm").path
        backupDB = context.getDatabasePath("backup_SupervisedJourney.db" + "-shm").path

        list.add(BackupItem(currentDB, backupDB))

        currentDB = context.getDatabasePath("SupervisedJourney.db" + "-wal").path
        backupDB = context.getDatabasePath("backup_SupervisedJourney.db" + "-wal").path

        list.add(BackupItem(currentDB, backupDB))

        return list
    }

    /**
     * zip all files path located inside #items parameter.
     *
     * @return path of newly created zip file
     */
    fun zipItems(items: ArrayList<BackupItem>, context: Context): String {
        val listOfZipItems = arrayListOf<String>()
        for (backupItem in items) {
            // Only the backup copies are zipped, and nothing is copied here, so they must already
            // exist.
            listOfZipItems.add(backupItem.toPath)
        }
        ZipManager.zip(listOfZipItems.toTypedArray(), "${context.filesDir.path}/backup_database.zip")
        return "${context.filesDir.path}/backup_database.zip"
    }

    /**
     * Copy and zip data function. Copies data first and then zip copies data
     * @param items specifies paths to be copies and zipped
     * @param context is require to get app's directory
     *
     * @return path on newly created zip file
     */
    fun copyDataAndZip(items: ArrayList<BackupItem>, context: Context): String {
        var listOfZipItems = arrayListOf<String>()
        for (backupItem in items) {
            copyDataFromOneToAnother(backupItem.fromPath, backupItem.toPath) {
                // A path is added only after its copy finishes, so the zip lists copied files in
                // item order.
                listOfZipItems.add(backupItem.toPath)
            }
        }
        ZipManager.zip(listOfZipItems.toArray<String>(), "${context.filesDir.path}/backup_database.zip")
        return "${context.filesDir.path}/backup_database.zip"
    }

    /**
     * Use to convert given list to generic array of type given
     * @param list is type of genric list
     *
     * @return array of given list
     */
    @Suppress("Unchecked_cast")
    private inline fun <reified T> List<*>.toArray(): Array<T> {
        // reified T lets toTypedArray build an Array<T>; the cast is unchecked, so elements are
        // not type-checked here.
        return (this as List<T>).toTypedArray()
    }
}

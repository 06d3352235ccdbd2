package com.tallatia.mobile.supervisedjourney.databases

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.Applications
import com.tallatia.mobile.supervisedjourney.models.StaffProfile

/**
 * The Supervised Journey Room backup database that contains the
 * table, DAO objects and the creation of the database.
 */
@Database(
        entities = [
            StaffProfile::class,
            ApplicationMeta::class,
            Applications::class
        ],
        version = 1
)
/**
 * Same entities and version as SupervisedJourneyDatabase but a separate file, so each holds its
 * own copy of the tables.
 */
abstract class SupervisedJourneyBackupDatabase : RoomDatabase() {

    abstract fun staffProfileBackupDao(): StaffProfileDao
    abstract fun applicationMetaBackupDao(): ApplicationMetaDao
    abstract fun applicationsBackupDao(): ApplicationsDao

    companion object {

        /**
         * Changing this name opens a new, empty file instead of the existing backup.
         */
        const val DB_NAME = "backup_SupervisedJourney.db"

        private var INSTANCE: SupervisedJourneyBackupDatabase? = null

        private val lock = Any()

        /**
         *  Function for initializing the database and returns the database
         *  instance for Room DAOs. Creation of backup database
         *  for the SupervisedJourneyDatabase
         */
        fun getInstance(context: Context): SupervisedJourneyBackupDatabase {
            // The lock makes concurrent first calls build a single instance.
            synchronized(lock) {
                if (INSTANCE == null) {
                    // applicationContext keeps the singleton from holding an Activity; main-thread
                    // queries let the non-LiveData DAO calls run on the UI thread.
                    INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            SupervisedJourneyBackupDatabase::class.java,
                            DB_NAME)
                            .allowMainThreadQueries()
                            .build()
                }
            }
            // INSTANCE is always set by this point; the Elvis only satisfies the nullable type.
            return INSTANCE ?: throw NullPointerException()
        }
    }
}

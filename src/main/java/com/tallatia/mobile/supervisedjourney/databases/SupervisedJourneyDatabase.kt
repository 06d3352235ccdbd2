/*
 * Declares the main Room database file with three tables and hands out one shared instance, built
 * on the first getInstance call. DAOs come from the abstract getters, which Room implements.
 */
package com.tallatia.mobile.supervisedjourney.databases

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.Applications
import com.tallatia.mobile.supervisedjourney.models.StaffProfile

/**
 * The Supervised Journey Room database that contains the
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
abstract class SupervisedJourneyDatabase : RoomDatabase() {

    abstract fun staffProfileDao(): StaffProfileDao
    abstract fun applicationMetaDao(): ApplicationMetaDao
    abstract fun applicationsDao(): ApplicationsDao

    companion object {

        const val DB_NAME = "SupervisedJourney.db"

        /**
         * Shared by every caller once set, and only written inside the lock.
         */
        private var INSTANCE: SupervisedJourneyDatabase? = null

        private val lock = Any()

        /**
         *  Function for initializing the database and returns the database
         *  instance for Room DAOs
         */
        fun getInstance(context: Context): SupervisedJourneyDatabase {
            // The lock makes two racing first calls build only one database.
            synchronized(lock) {
                if (INSTANCE == null) {
                    // The application context keeps the long-lived instance from holding an
                    // Activity, and allowMainThreadQueries lets the blocking DAO methods run on
                    // the UI thread.
                    INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            SupervisedJourneyDatabase::class.java,
                            DB_NAME)
                            .allowMainThreadQueries()
                            .build()
                }
            }
            return INSTANCE ?: throw NullPointerException()
        }
    }
}

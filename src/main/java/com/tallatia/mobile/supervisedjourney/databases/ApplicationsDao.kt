/*
 * Room DAO keyed on application_id, with one LiveData lookup plus blocking insert, update and
 * delete of Applications rows, each matched through that primary key.
 */
package com.tallatia.mobile.supervisedjourney.databases

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.tallatia.mobile.supervisedjourney.models.Applications

/**
 * Data Access Object for the applications table.
 */
@Dao
interface ApplicationsDao {

    @Query("SELECT * FROM applications where application_id = :applicationId LIMIT 1")
    fun findApplicationWithApplicationId(applicationId: String): LiveData<Applications>

    /**
     * Because application_id is the primary key, inserting an id that already exists overwrites
     * the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertApplication(application: Applications)

    @Update
    fun updateApplication(application: Applications)

    @Delete
    fun deleteApplication(application: Applications)

}

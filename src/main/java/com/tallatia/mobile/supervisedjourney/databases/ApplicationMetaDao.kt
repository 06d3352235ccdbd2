/*
 * Room DAO over application_meta: its queries return LiveData that re-emits when the table
 * changes, and its writes block and move rows between status strings that match ApplicationStatus.
 * The two tag methods turn finished and abandoned rows into complete and incomplete ones. After
 * that, those rows show up in the history query and drop out of the finished-and-abandoned query.
 */
package com.tallatia.mobile.supervisedjourney.databases

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta
import com.tallatia.mobile.supervisedjourney.models.StaffProfile

/**
 * Data Access Object for the application_meta table.
 */
@Dao
interface ApplicationMetaDao {

    @Query("SELECT * FROM application_meta ORDER BY date_modified DESC")
    fun getAll(): LiveData<List<ApplicationMeta>>

    @Query("SELECT * FROM application_meta WHERE ( status_id = 'complete' OR status_id = 'incomplete' ) ORDER BY date_modified DESC")
    fun getAllApplicationMetaHistory(): LiveData<List<ApplicationMeta>>

    @Query("SELECT * FROM application_meta WHERE ( status_id = 'abandoned' OR status_id = 'finished' ) ORDER BY date_modified DESC")
    fun getAllApplicationMetaFinishedAndAbandoned(): LiveData<List<ApplicationMeta>>

    /**
     * SQLite's LIKE ignores ASCII case and treats % and _ in the argument as wildcards, so
     * 'Complete' also matches 'complete'.
     */
    @Query("SELECT * FROM application_meta WHERE status_id LIKE :statusId ORDER BY date_modified DESC")
    fun getAllApplicationMetaWithStatusId(statusId: String): LiveData<List<ApplicationMeta>>

    /**
     * Gives the newest row for that reference by date_modified, and the LiveData holds null when
     * no row matches.
     */
    @Query("SELECT * FROM application_meta WHERE reference_number LIKE :applicationId ORDER BY date_modified DESC LIMIT 1 ")
    fun findApplicationMetaByApplicationId(applicationId: String): LiveData<ApplicationMeta>

    /**
     * Reads staff_profile, not application_meta, and returns every LIKE match as a list.
     */
    @Query("SELECT * FROM staff_profile WHERE mobile_phone LIKE :mobilePhone")
    fun findStaffProfileWithMobileNumber(mobilePhone: String): LiveData<List<StaffProfile>>

    /**
     * Rewrites every row that holds status before; for example, before 'finished' and after
     * 'complete' does the same as tagItemAsComplete.
     */
    @Query("UPDATE application_meta SET status_id = :after WHERE status_id = :before")
    fun updateApplicationMetaStatusId(before: String, after: String)

    @Query("UPDATE application_meta SET status_id = :statusId WHERE reference_number = :applicationId")
    fun updateApplicationMetaStatus(statusId: String, applicationId: String)

    /**
     * A null applicationMetaId gets a generated key, while an existing key replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertApplicationMeta(applicationMeta: ApplicationMeta)

    @Delete
    fun deleteApplicationMeta(applicationMeta: ApplicationMeta)

    @Update
    fun updateStaffProfile(profile: StaffProfile)

    @Query("DELETE FROM application_meta WHERE (status_id = 'complete' OR status_id = 'incomplete')")
    fun deleteHistoryItems()

    @Query("DELETE FROM application_meta WHERE status_id = 'in_progress' ")
    fun deleteInProgressItems()

    @Query("UPDATE application_meta SET status_id = 'complete' WHERE status_id = 'finished' ")
    fun tagItemAsComplete()

    @Query("UPDATE application_meta SET status_id = 'incomplete' WHERE status_id = 'abandoned' ")
    fun tagItemAsIncomplete()

}

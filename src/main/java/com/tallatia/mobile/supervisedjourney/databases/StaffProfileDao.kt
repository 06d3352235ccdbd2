/*
 * Room DAO for staff_profile that looks rows up by mobile_phone: a LiveData read for observers, a
 * blocking PIN check, a PIN update, and inserts, updates and deletes.
 */
package com.tallatia.mobile.supervisedjourney.databases

import android.arch.lifecycle.LiveData
import android.arch.persistence.db.SupportSQLiteQuery
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.RawQuery
import android.arch.persistence.room.Update

import com.tallatia.mobile.supervisedjourney.models.StaffProfile

/**
 * Data Access Object for the staff_profile table.
 */
@Dao
interface StaffProfileDao {

    /**
     * Matches the number exactly, and LIMIT 1 yields a single row even if several rows share it.
     */
    @Query("SELECT * FROM staff_profile WHERE mobile_phone = :mobilePhone LIMIT 1")
    fun findStaffProfileWithMobileNumber(mobilePhone: String): LiveData<StaffProfile>

    // Exact matching, so that LIKE wildcards in the input cannot match another PIN
    @Query("SELECT * FROM staff_profile WHERE mobile_phone = :mobilePhone AND pin_code = :pin")
    fun verifyPin(mobilePhone: String, pin: String): StaffProfile

    /**
     * Changes the PIN on every row with that number.
     */
    @Query("UPDATE staff_profile SET pin_code = :pin WHERE mobile_phone = :mobilePhone")
    fun updatePin(mobilePhone: String, pin: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStaffProfile(profile: StaffProfile)

    @Update
    fun updateStaffProfile(profile: StaffProfile)

    @Delete
    fun deleteStaffProfile(profile: StaffProfile)

    /**
     * This overload takes no entity and empties the whole table.
     */
    @Query("DELETE FROM staff_profile")
    fun deleteStaffProfile()

    /**
     * Runs the caller-built query as given, since nothing in this DAO fixes its SQL.
     */
    @RawQuery
    fun deleteAllStaffProfile(query: SupportSQLiteQuery): Int

}

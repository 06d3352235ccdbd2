/*
 * Room entity for the applications table, one row per application_id, holding observations, steps
 * and linked ids as text.
 */
package com.tallatia.mobile.supervisedjourney.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "applications")
class Applications {

    /**
     * The key is not generated, so callers must set a unique id before inserting.
     */
    @PrimaryKey
    @ColumnInfo(name = "application_id")
    var applicationId: String = ""

    @ColumnInfo(name = "observations_data")
    var observationsData: String = ""

    @ColumnInfo(name = "steps")
    var steps: String = ""

    @ColumnInfo(name = "staff_profile_id")
    var staffProfileId: String = ""

    @ColumnInfo(name = "partner_script_id")
    var partnerScriptId: String = ""

    @ColumnInfo(name = "meta_id")
    var MetaId: String = ""

}

/*
 * Room row for application_meta, holding a tracked application's name, reference, status and
 * change time.
 */
package com.tallatia.mobile.supervisedjourney.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "application_meta")
class ApplicationMeta {

    @PrimaryKey(autoGenerate = true)
    var applicationMetaId: Int? = null

    @ColumnInfo(name = "name")
    var name: String = ""

    @ColumnInfo(name = "reference_number")
    var referenceNumber: String = ""

    @ColumnInfo(name = "status_id")
    var statusId: String = ""

    /**
     * SQLite sorts NULL lowest, so rows with no time come last under the DAO's DESC ordering.
     */
    @ColumnInfo(name = "date_modified")
    var dateModified: Long? = null
}

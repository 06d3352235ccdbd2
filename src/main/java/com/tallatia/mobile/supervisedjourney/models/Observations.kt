/*
 * Room entity for the observations table: named text data keyed by observation_id, linked to an
 * application only through the plain application_id string.
 */
package com.tallatia.mobile.supervisedjourney.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "observations")
class Observations {

    @PrimaryKey
    @ColumnInfo(name = "observation_id")
    var observationId: String = ""

    @ColumnInfo(name = "name")
    var name: String = ""

    @ColumnInfo(name = "data")
    var data: String = ""

    @ColumnInfo(name = "application_id")
    var applicationId: String = ""

}

/*
 * Room entity that maps each partner_script_id, its primary key, to one script text stored in the
 * partner_script column.
 */
package com.tallatia.mobile.supervisedjourney.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "partner_script")
class PartnerScripts {

    @PrimaryKey
    @ColumnInfo(name = "partner_script_id")
    var partnerScriptId: String = ""

    @ColumnInfo(name = "partner_script")
    var partnerScript: String = ""
}

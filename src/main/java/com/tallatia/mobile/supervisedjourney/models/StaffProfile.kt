/*
 * Room entity for one row of the staff_profile table, keyed by mobile phone number, that holds a
 * staff member's names, staff and branch ids, PIN code and partner script id as non-null strings
 * defaulting to empty.
 */
package com.tallatia.mobile.supervisedjourney.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "staff_profile")
class StaffProfile {

    /**
     * The mobile phone is the primary key, so two stored profiles cannot share the same number.
     */
    @PrimaryKey
    @ColumnInfo(name = "mobile_phone")
    var mobilePhone: String = ""

    @ColumnInfo(name = "firstname")
    var firstName: String = ""

    @ColumnInfo(name = "middlename")
    var middleName: String = ""

    @ColumnInfo(name = "lastname")
    var lastName: String = ""

    @ColumnInfo(name = "staff_id")
    var staffId: String = ""

    @ColumnInfo(name = "branch_id")
    var branchId: String = ""

    @ColumnInfo(name = "pin_code")
    var pinCode: String = ""

    @ColumnInfo(name = "partner_script_id")
    var partnerScriptId: String = ""
}

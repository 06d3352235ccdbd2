/*
 * Carries four nullable strings for an application-id check between Android components through the
 * Parcelable protocol.
 */
package com.tallatia.mobile.onboardingsdk.models

import android.os.Parcel
import android.os.Parcelable

class ValidateApplicationId() : Parcelable {
    var partner_script_id: String? = null
    var app_code: String? = null
    var application_id: String? = null
    var pattern: String? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other would shift each value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        partner_script_id = parcel.readString()
        app_code = parcel.readString()
        application_id = parcel.readString()
        pattern = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(partner_script_id)
        parcel.writeString(app_code)
        parcel.writeString(application_id)
        parcel.writeString(pattern)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android finds the static field it needs to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<ValidateApplicationId> {
        override fun createFromParcel(parcel: Parcel): ValidateApplicationId {
            return ValidateApplicationId(parcel)
        }

        override fun newArray(size: Int): Array<ValidateApplicationId?> {
            return arrayOfNulls(size)
        }
    }
}

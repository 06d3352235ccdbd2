/*
 * Sets a PIN for a mobile phone and checks a phone/PIN pair, returning a StaffProfile.
 */
package com.tallatia.mobile.supervisedjourney.repository

import com.tallatia.mobile.supervisedjourney.models.StaffProfile

interface PinRepository {
    fun updatePin(mobilePhone: String, pin: String)
    fun verifyPin(mobilePhone: String, pin: String): StaffProfile
}

/*
 * Holds a user's application form answers and turns them into two outputs: a partner-facing
 * JsonObject and a VerificationData object. Both conversions read the same mutable fields, plus
 * the name and birth-date fields inherited from ApplicationFormData. Each call builds a fresh
 * result, so fields must be set before converting. The hasHomeAddress and hasWorkAddress flags
 * decide whether address blocks appear at all. The JSON keeps empty values, while VerificationData
 * skips blank ones.
 */
package com.tallatia.mobile.verifime.models

import com.google.gson.JsonObject
import com.tallatia.mobile.core.models.GovernmentId
import com.tallatia.mobile.core.models.VerificationData

class UserApplicationFormData : ApplicationFormData(){
    /**
     * Gates both home address blocks; when false, both conversions ignore the home address fields
     * whatever they contain, and hasWorkAddress does the same for the work fields.
     */
    var hasHomeAddress = false
    var hasWorkAddress = false
    /**
     * Stored as a number with no plus sign; both conversions prepend it to mobileNumber, for
     * example 61 with "412345678".
     */
    var mobileNumberCountryCode : Int = 0
    var mobileNumber : String = ""
    var emailAddress : String = ""
    var workemailAddress : String = ""
    var university : String = ""
    var employer : String = ""
    var nationalId : String = ""
    var homeAddressLine1 : String = ""
    var homeAddressLine2 : String = ""
    var homeAddressCity : String = ""
    var homeAddressAdministrativeDivision : String = ""
    var homeAddressCountryCode : String = ""
    var homeAddressPostalCode : String = ""
    var workAddressLine1 : String = ""
    var workAddressLine2 : String = ""
    var workAddressCity : String = ""
    var workAddressAdministrativeDivision : String = ""
    var workAddressCountryCode : String = ""
    var workAddressPostalCode : String = ""

    /**
     * Every scalar key is written even when its value is an empty string; only the two address
     * objects are optional.
     */
    override fun getPartnerData(): JsonObject {
        val json = JsonObject()

        val nameObj = JsonObject()
        nameObj.addProperty("first",nameFirst)
        nameObj.addProperty("last",nameLast)
        nameObj.addProperty("middle",nameMiddle)
        json.add("name", nameObj)

        json.addProperty("date_of_birth",dateOfBirth)

        val phoneObj = JsonObject()
        // Plain concatenation with no plus sign: 61 and "412345678" give "61412345678", unlike the
        // "+61412345678" form built in getAsVerificationData.
        phoneObj.addProperty("mobile",mobileNumberCountryCode.toString() + mobileNumber)
        json.add("phone",phoneObj)

        // When the flag is set, all six keys are written even if their values are empty.
        if(hasHomeAddress) {
            val homeAddressObj = JsonObject()
            homeAddressObj.addProperty("line_1",homeAddressLine1)
            homeAddressObj.addProperty("line_2",homeAddressLine2)
            homeAddressObj.addProperty("city",homeAddressCity)
            homeAddressObj.addProperty("administrative_division",homeAddressAdministrativeDivision)
            homeAddressObj.addProperty("country_code",homeAddressCountryCode)
            homeAddressObj.addProperty("postal_code",homeAddressPostalCode)

            json.add("address",homeAddressObj)
        }

        if(hasWorkAddress) {
            val workAddressObj = JsonObject()
            workAddressObj.addProperty("line_1",workAddressLine1)
            workAddressObj.addProperty("line_2",workAddressLine2)
            workAddressObj.addProperty("city",workAddressCity)
            workAddressObj.addProperty("administrative_division",workAddressAdministrativeDivision)
            workAddressObj.addProperty("country_code",workAddressCountryCode)
            workAddressObj.addProperty("postal_code",workAddressPostalCode)

            json.add("work_address",workAddressObj)
        }

        json.addProperty("university",university)
        json.addProperty("employer",employer)

        // Written as a single object under governmentIds with the fixed type nationalId, and sent
        // even when nationalId is empty.
        val governmentIdObj = JsonObject()
        governmentIdObj.addProperty("type","nationalId")
        governmentIdObj.addProperty("value",nationalId)
        json.add("governmentIds",governmentIdObj)

        return json
    }

    /**
     * Copies only non-blank values, so any field left blank keeps whatever default
     * VerificationData gives it.
     */
    override fun getAsVerificationData(): VerificationData {
        val verificationData = VerificationData()

        if (!nameLast.isNullOrBlank()) {
            verificationData.name.last = nameLast
        }
        if (!nameFirst.isNullOrBlank()) {
            verificationData.name.first = nameFirst
        }
        if (!nameMiddle.isNullOrBlank()) {
            verificationData.name.middle = nameMiddle
        }
        if (!dateOfBirth.isNullOrBlank()) {
            verificationData.date_of_birth = dateOfBirth
        }
        if (!mobileNumber.isNullOrBlank()) {
            // "+" plus 61 plus "412345678" yields "+61412345678"; the country code is used even at
            // its default 0, giving "+0412345678".
            verificationData.phone.mobile = "+" + mobileNumberCountryCode + mobileNumber
        }
        if (!emailAddress.isNullOrBlank()) {
            verificationData.email = emailAddress
        }
        if (!workemailAddress.isNullOrBlank()) {
            verificationData.work_email = workemailAddress
        }
        if (!university.isNullOrBlank()) {
            verificationData.university = university
        }
        if (!employer.isNullOrBlank()) {
            verificationData.employer = employer
        }

        if (!nationalId.isNullOrBlank()){
            // Appends rather than replaces; on the VerificationData created at the top of this
            // method, this yields at most one entry.
            verificationData.government_ids.add(GovernmentId("nationalId",nationalId))
        }

        if (hasHomeAddress){
            // A new Address is assigned whenever the flag is set, so the address exists even when
            // every home field is blank.
            verificationData.address = VerificationData.Address()
            if (!homeAddressLine1.isNullOrBlank()){
                verificationData.address.line_1 = homeAddressLine1
            }
            if (!homeAddressLine2.isNullOrBlank()){
                verificationData.address.line_2 = homeAddressLine2
            }
            if (!homeAddressCity.isNullOrBlank()){
                verificationData.address.city = homeAddressCity
            }
            if (!homeAddressAdministrativeDivision.isNullOrBlank()){
                verificationData.address.administrative_division = homeAddressAdministrativeDivision
            }
            if (!homeAddressCountryCode.isNullOrBlank()){
                verificationData.address.country_code = homeAddressCountryCode
            }
            if (!homeAddressPostalCode.isNullOrBlank()){
                verificationData.address.postal_code = homeAddressPostalCode
            }
        }

        if (hasWorkAddress){
            // Same rule as the home address: the flag alone decides that work_address is replaced
            // with a new Address.
            verificationData.work_address = VerificationData.Address()
            if (!workAddressLine1.isNullOrBlank()){
                verificationData.work_address.line_1 = workAddressLine1
            }
            if (!workAddressLine2.isNullOrBlank()){
                verificationData.work_address.line_2 = workAddressLine2
            }
            if (!workAddressCity.isNullOrBlank()){
                verificationData.work_address.city = workAddressCity
            }
            if (!workAddressAdministrativeDivision.isNullOrBlank()){
                verificationData.work_address.administrative_division = workAddressAdministrativeDivision
            }
            if (!workAddressCountryCode.isNullOrBlank()){
                verificationData.work_address.country_code = workAddressCountryCode
            }
            if (!workAddressPostalCode.isNullOrBlank()){
                verificationData.work_address.postal_code = workAddressPostalCode
            }
        }

        return verificationData
    }
}

/*
 * Collects the answers of one loan application form as plain strings and turns them into two
 * outputs. getPartnerData copies every field, empty or not, into a JSON object with a nested name
 * object and snake_case keys. getAsVerificationData copies only non-blank values into a
 * VerificationData record. Name and date of birth come from the base class getters, so they must
 * be set there before either method is called. Each call builds a new object, so changing a field
 * later does not alter a result already returned.
 */
package com.tallatia.mobile.verifime.models

import com.google.gson.JsonObject
import com.tallatia.mobile.core.models.GovernmentId
import com.tallatia.mobile.core.models.VerificationData

class TallatiaEFLApplicationFormData : ApplicationFormData() {
    /**
     * Every field starts as an empty string, which getAsVerificationData treats as absent; numeric
     * answers such as loanAmount are kept as text.
     */
    var gender = ""
    var nationalId = ""
    var maritalStatus = ""
    var numberOfDependents = ""
    var residentialStatus = ""
    var timeInCurrentResidence = ""
    var employmentStatus = ""
    var workExperience = ""
    var loanAmount = ""
    var monthlyIncome = ""
    var educationalLevel = ""
    var telephoneNumber = ""
    var streetAndHouseNumber = ""
    var city = ""
    var nameOfEmployer = ""
    var employerContactNumber = ""
    var employerStreetAndHouseNumber = ""
    var employerCity = ""
    var nextOfKinName = ""
    var nextOfKinTelephoneNumber = ""

    /**
     * Blank values are still written here, so an unset city gives "city": "" in the result.
     */
    override fun getPartnerData(): JsonObject {
        val ret = JsonObject()
        val name = JsonObject()
        name.addProperty("first", getNameFirst())
        name.addProperty("last", getNameLast())
        name.addProperty("middle", getNameMiddle())
        ret.add("name", name)
        ret.addProperty("date_of_birth", getDateOfBirth())
        ret.addProperty("gender", gender)
        ret.addProperty("national_id", nationalId)
        ret.addProperty("marital_status", maritalStatus)
        ret.addProperty("number_of_dependents", numberOfDependents)
        ret.addProperty("residential_status", residentialStatus)
        ret.addProperty("time_in_current_residence", timeInCurrentResidence)
        ret.addProperty("employment_status", employmentStatus)
        ret.addProperty("work_experience", workExperience)
        ret.addProperty("loan_amount", loanAmount)
        ret.addProperty("monthly_income", monthlyIncome)
        ret.addProperty("educational_level", educationalLevel)
        ret.addProperty("marital_status", maritalStatus)
        ret.addProperty("number_of_dependents", numberOfDependents)
        ret.addProperty("telephone_number", telephoneNumber)
        ret.addProperty("street_and_house_number", streetAndHouseNumber)
        ret.addProperty("city", city)
        ret.addProperty("name_of_employer", nameOfEmployer)
        ret.addProperty("employer_contact_number", employerContactNumber)
        ret.addProperty("employer_street_and_house_number", employerStreetAndHouseNumber)
        ret.addProperty("employer_city", employerCity)
        ret.addProperty("next_of_kin_name", nextOfKinName)
        ret.addProperty("next_of_kin_telephone_number", nextOfKinTelephoneNumber)

        return ret
    }

    /**
     * A value such as " " counts as blank and is skipped, leaving that slot as VerificationData's
     * constructor set it.
     */
    override fun getAsVerificationData(): VerificationData {
        val ret = VerificationData()
        if (!getNameLast().isBlank()) {
            ret.name.last = getNameLast()
        }
        if (!getNameFirst().isBlank()) {
            ret.name.first = getNameFirst()
        }
        if (!getNameMiddle().isBlank()) {
            ret.name.middle = getNameMiddle()
        }
        if (!getDateOfBirth().isBlank()) {
            ret.date_of_birth = getDateOfBirth()
        }
        if (!telephoneNumber.isBlank()) {
            ret.phone.home = telephoneNumber
        }
        if (!nameOfEmployer.isBlank()) {
            ret.employer = nameOfEmployer
        }

        // The national ID becomes one GovernmentId entry typed "nationalId"; nothing is added when
        // it is blank.
        if (!nationalId.isBlank()) {
            ret.government_ids.add(GovernmentId("nationalId", nationalId))
        }

        // A new Address is assigned before filling, so line_1 and city go into a fresh object even
        // when both inputs are blank.
        ret.address = VerificationData.Address()
        if (!streetAndHouseNumber.isBlank()) {
            ret.address.line_1 = streetAndHouseNumber
        }
        if (!city.isBlank()) {
            ret.address.city = city
        }

        // Unlike address, work_address is not replaced here, so employer fields are written into
        // the object VerificationData already holds.
        if (!employerStreetAndHouseNumber.isBlank()) {
            ret.work_address.line_1 = employerStreetAndHouseNumber
        }
        if (!employerCity.isBlank()) {
            ret.work_address.city = employerCity
        }

        return ret
    }
}

/*
 * Carries one profile update as a kotlinx-serializable data class whose fields, dates and phone
 * numbers included, are all plain strings.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * Only applicantName, fatherOrHusbandName, dateOfBirth and cell1 lack defaults, so decoding fails
 * without them; other fields become empty strings when omitted.
 */
@Serializable
data class MemberProfileUpdateSubmission(
    val applicantName: String,
    val fatherOrHusbandName: String,
    val dateOfBirth: String,
    val gender: String = "",
    val countryOfStay: String = "",
    val bloodGroup: String = "",
    val officeAddress: String = "",
    val cell1: String,
    val cell2: String = "",
    val email: String = "",
    val residenceAddress: String = "",
    val permanentAddress: String = "",
    val residenceNumber: String = "",
    val city: String = "",
    val division: String = "",
    val district: String = "",
    val subDistrict: String = "",
    val ledgerNumber: String = "",
    val lowerCourtEnrolmentDate: String = "",
    val highCourtEnrolmentDate: String = "",
)

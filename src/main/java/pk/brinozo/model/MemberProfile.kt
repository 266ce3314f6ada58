/*
 * Holds one member's profile as an immutable, serializable record, with dates, statuses and
 * membership type kept as plain strings.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent from the input and take those defaults; any
 * field without a default, such as qrPayload, must be present or decoding fails. photoUrl is the
 * only nullable field.
 */
@Serializable
data class MemberProfile(
    val memberId: String,
    val membershipNumber: String,
    val name: String,
    val fatherOrHusbandName: String,
    val identityNumber: String,
    val dateOfBirth: String,
    val gender: String = "",
    val countryOfStay: String = "",
    val bloodGroup: String,
    val email: String,
    val cell1: String,
    val cell2: String = "",
    val officeAddress: String,
    val residenceAddress: String,
    val permanentAddress: String = "",
    val residenceNumber: String = "",
    val city: String = "",
    val division: String,
    val district: String,
    val subDistrict: String,
    val ledgerNumber: String,
    val barAssociationMembershipNumber: String,
    val lowerCourtEnrolmentDate: String,
    val highCourtEnrolmentDate: String,
    val photoUrl: String? = null,
    val mobileNumber: String = "",
    val membershipType: String = "FULL",
    val canVote: Boolean = true,
    val appAccessStatus: String = "ACTIVE",
    val profileUpdateStatus: String = "NOT_REQUIRED",
    val profileUpdateRequired: Boolean = false,
    val legacyImported: Boolean = false,
    val qrPayload: String
)

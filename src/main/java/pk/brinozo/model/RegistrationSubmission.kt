/*
 * Holds one registration form submission as an immutable, serializable record: the applicant's
 * identity, contact and address details, enrolment and membership data, optional proposer and
 * seconder, a password, verification flags and optional biometric and face-match scores. It only
 * carries data and has no behaviour of its own.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * The serialization plugin builds a serializer from the constructor parameters, so a property with
 * a default may be left out of incoming data, while a property with no default must be present or
 * decoding throws. A nullable property is not optional unless it also has a default.
 */
@Serializable
data class RegistrationSubmission(
    val registrationAttemptId: String? = null,
    val enteredIdentityNumber: String,

    // CAPTCHA verification
    val captchaToken: String = "",
    val captchaAnswer: String = "",

    val applicantName: String,
    val fatherOrHusbandName: String,
    val dateOfBirth: String,
    val identityNumber: String,
    val documentType: IdentityDocumentType,
    val gender: String,
    val countryOfStay: String? = null,
    val bloodGroup: String,
    val officeAddress: String,
    val cellNumber1: String,
    val cellNumber2: String? = null,
    val emailAddress: String,
    val residenceAddress: String,
    val permanentAddress: String? = null,
    val residenceNumber: String,
    val city: String,
    val division: String,
    val district: String,
    val subDistrict: String,
    val sindhBarCouncilLedgerNumber: String,
    val barAssociationMembershipNumber: String,
    val lowerCourtEnrolmentDate: String,
    val highCourtEnrolmentDate: String,
    val proposerMemberId: String? = null,
    val proposerName: String? = null,
    val seconderMemberId: String? = null,
    val seconderName: String? = null,
    val password: String,
    val nadraVerified: Boolean,
    val faceMatched: Boolean,
    val livenessPassed: Boolean,

    // Structured biometrics
    val biometricCaptureMethod: String = "",
    val deviceBiometricConfirmed: Boolean = false,

    val rightThumbQuality: Double? = null,
    val leftFourFingersQuality: Double? = null,
    val rightFourFingersQuality: Double? = null,
    val rightIndexQuality: Double? = null,
    val leftIndexQuality: Double? = null,
    val rightMiddleQuality: Double? = null,
    val rightRingQuality: Double? = null,
    val rightLittleQuality: Double? = null,

    // Mobile face-match metrics
    val mobileFaceSimilarity: Double? = null,
    val mobileFaceThreshold: Double? = null,

    val clientVersion: String
)

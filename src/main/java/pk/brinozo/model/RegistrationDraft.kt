/*
 * Holds every field a registration applicant types or a capture step produces as one immutable
 * value: personal and identity-document details, proposer and seconder links, verification flags,
 * stored image paths, and fingerprint and face scores. Every property has a default, so an empty
 * draft needs no arguments, and kotlinx.serialization can decode stored data that lacks some
 * fields by taking those defaults. Edits go through copy(), so each step produces a new draft.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * Text fields start as empty strings and the flags as false. Member IDs, file paths and numeric
 * scores start as null, which keeps "not yet set" apart from a real value such as a quality of
 * 0.0. Only countryOfStay starts filled, as Pakistan. The serialization plugin needs
 * IdentityDocumentType to be serializable too.
 */
@Serializable
data class RegistrationDraft(
    val registrationAttemptId: String = "",
    val applicantName: String = "",
    val fatherOrHusbandName: String = "",
    val dateOfBirth: String = "",
    val enteredIdentityNumber: String = "",
    val identityNumber: String = "",
    val documentType: IdentityDocumentType = IdentityDocumentType.UNKNOWN,
    val scannedGender: String = "",
    val gender: String = "",
    val countryOfStay: String = "Pakistan",
    val bloodGroup: String = "",
    val officeAddress: String = "",
    val cellNumber1: String = "",
    val cellNumber2: String = "",
    val emailAddress: String = "",
    val residenceAddress: String = "",
    val permanentAddress: String = "",
    val residenceNumber: String = "",
    val city: String = "",
    val division: String = "",
    val district: String = "",
    val subDistrict: String = "",
    val sindhBarCouncilLedgerNumber: String = "",
    val barAssociationMembershipNumber: String = "",
    val lowerCourtEnrolmentDate: String = "",
    val highCourtEnrolmentDate: String = "",
    val proposerMemberId: String? = null,
    val proposerName: String = "",
    val seconderMemberId: String? = null,
    val seconderName: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val captchaAnswer: String = "",
    val nadraVerified: Boolean = false,
    val faceMatched: Boolean = false,
    val livenessPassed: Boolean = false,
    val frontImagePath: String? = null,
    val backImagePath: String? = null,
    val selfieImagePath: String? = null,
    val documentPortraitPath: String? = null,
    val biometricCaptureMethod: String = "",
    val deviceBiometricConfirmed: Boolean = false,
    val rightThumbImagePath: String? = null,
    val leftFourFingersImagePath: String? = null,
    val rightFourFingersImagePath: String? = null,
    val rightIndexImagePath: String? = null,
    val leftIndexImagePath: String? = null,
    val rightMiddleImagePath: String? = null,
    val rightRingImagePath: String? = null,
    val rightLittleImagePath: String? = null,
    val rightThumbQuality: Double? = null,
    val leftFourFingersQuality: Double? = null,
    val rightFourFingersQuality: Double? = null,
    val rightIndexQuality: Double? = null,
    val leftIndexQuality: Double? = null,
    val rightMiddleQuality: Double? = null,
    val rightRingQuality: Double? = null,
    val rightLittleQuality: Double? = null,
    val faceSimilarity: Double? = null,
    val faceThreshold: Double? = null
)

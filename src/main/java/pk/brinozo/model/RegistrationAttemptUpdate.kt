/*
 * Carries a serializable snapshot of a registration attempt's progress, with applicant details,
 * step completion flags, a face match count, the last error and device information.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and take those defaults, but attemptId, stage,
 * clientVersion, deviceInstallId, deviceModel and androidVersion have none, so input lacking any
 * of them fails to decode.
 */
@Serializable
data class RegistrationAttemptUpdate(
    val attemptId: String,
    val stage: String,
    val status: String = "IN_PROGRESS",
    val formStep: String? = null,
    val applicantName: String? = null,
    val identityLast4: String? = null,
    val city: String? = null,
    val frontCompleted: Boolean = false,
    val backCompleted: Boolean = false,
    val documentReviewCompleted: Boolean = false,
    val livenessCompleted: Boolean = false,
    val biometricCompleted: Boolean = false,
    val faceMatchAttempts: Int = 0,
    val lastError: String? = null,
    val clientVersion: String,
    val deviceInstallId: String,
    val deviceModel: String,
    val androidVersion: String
)

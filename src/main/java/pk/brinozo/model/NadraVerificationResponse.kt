/*
 * Immutable serializable result of a verification request; only status is required, and every
 * other field defaults to false or null.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * When decoding, any property missing from the input takes its default value, so a payload with
 * only status still decodes.
 */
@Serializable
data class NadraVerificationResponse(
    val status: String,
    val verified: Boolean = false,
    val referenceId: String? = null,
    val message: String? = null,
    val otpRequired: Boolean = false,
    val transactionId: String? = null,
    val maskedDestination: String? = null
)

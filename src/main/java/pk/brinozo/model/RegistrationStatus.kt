/*
 * Holds one application's registration state as a serializable value, with its approval progress
 * and optional review, membership and timestamp details.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults can be left out of the input being decoded.
 */
@Serializable
data class RegistrationStatus(
    val applicationId: String,
    val status: String,
    val approvalMode: String = "DUAL_APPROVAL",
    val approvedCount: Int = 0,
    val requiredApprovals: Int = 2,
    val message: String = "",
    val reviewMessage: String? = null,
    val membershipNumber: String? = null,
    val updatedAt: String? = null,
)

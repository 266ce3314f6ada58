/*
 * Serializable outcome of an identity check.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * Decoding needs only verified; missing fields take their defaults.
 */
@Serializable
data class IdentityVerificationResult(
    val verified: Boolean,
    val result: String = "NOT_VERIFIED",
    val message: String = "",
    val member: IdentityVerificationMember? = null,
    val matchPreview: IdentityMatchPreview? = null,
)

/*
 * Serializable session pairing a token with a member profile; a missing approvalStatus decodes as
 * APPROVED.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class MemberSession(
    val token: String,
    val member: MemberProfile,
    val approvalStatus: String = "APPROVED",
)

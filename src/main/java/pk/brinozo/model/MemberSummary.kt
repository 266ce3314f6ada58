/*
 * Carries one member's identity as a serializable value, where photo URL and standing years
 * default to null when absent.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class MemberSummary(
    val memberId: String,
    val membershipNumber: String,
    val name: String,
    val photoUrl: String? = null,
    val standingYears: Int? = null,
)

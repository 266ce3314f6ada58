/*
 * Serializable member record; status defaults to "ACTIVE" when decoded input omits it.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerificationMember(
    val name: String,
    val membershipNumber: String,
    val status: String = "ACTIVE",
)

/*
 * Serializable message and membership number; either may be absent from decoded input.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class LegacyActivationCompleteResult(
    val message: String = "",
    val membershipNumber: String = "",
)

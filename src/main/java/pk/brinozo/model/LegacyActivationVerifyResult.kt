/*
 * Serializable result of verifying activation: decoding requires activationToken, while
 * membershipNumber and message become empty when absent.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class LegacyActivationVerifyResult(
    val activationToken: String,
    val membershipNumber: String = "",
    val message: String = "",
)

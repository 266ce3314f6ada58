/*
 * Serializable result of starting activation: decoding requires challengeId, while maskedMobile
 * and message become empty when absent.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class LegacyActivationStartResult(
    val challengeId: String,
    val maskedMobile: String = "",
    val message: String = "",
)

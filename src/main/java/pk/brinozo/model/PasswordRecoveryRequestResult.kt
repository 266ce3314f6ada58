/*
 * Serializable result of a password recovery request; omitted fields default to the accepted
 * status, empty text and list, or null.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryRequestResult(
    val status: String = "REQUEST_ACCEPTED",
    val message: String = "",
    val deliveryMethod: String? = null,
    val recoveryId: String? = null,
    val accessToken: String? = null,
    val availableChannels: List<String> = emptyList()
)

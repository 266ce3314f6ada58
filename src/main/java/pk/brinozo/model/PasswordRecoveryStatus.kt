/*
 * Serializable recovery status; status is required, while message defaults to empty text.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryStatus(
    val status: String,
    val message: String = ""
)

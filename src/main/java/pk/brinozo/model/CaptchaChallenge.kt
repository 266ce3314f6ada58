/*
 * Serializable challenge value, with expiresInSeconds falling back to 600 when omitted or missing
 * from decoded input.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaChallenge(
    val purpose: String,
    val question: String,
    val token: String,
    val expiresInSeconds: Int = 600,
)

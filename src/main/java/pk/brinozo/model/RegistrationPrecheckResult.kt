/*
 * Serializable verdict on whether registration may proceed; omitted optional fields take their
 * declared defaults when decoded.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationPrecheckResult(
    val canRegister: Boolean,
    val code: String? = null,
    val message: String = "",
    val existingStatus: String? = null,
)

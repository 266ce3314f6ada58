/*
 * Serializable login attempt record; absent location decodes to null, absent successful to true.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginHistoryEntry(
    val id: String,
    val occurredAt: String,
    val device: String,
    val location: String? = null,
    val successful: Boolean = true,
)

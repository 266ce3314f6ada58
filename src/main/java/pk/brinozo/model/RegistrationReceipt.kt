/*
 * Immutable registration result that kotlinx.serialization can encode and decode.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * Input lacking statusToken still decodes, since that field has a default.
 */
@Serializable
data class RegistrationReceipt(
    val applicationId: String,
    val status: String,
    val approvalMode: String,
    val message: String,
    val statusToken: String = ""
)

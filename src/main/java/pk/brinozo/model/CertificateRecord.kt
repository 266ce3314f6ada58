/*
 * Serializable upload record, with status falling back to "Uploaded" when omitted at construction
 * or missing when decoded.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class CertificateRecord(
    val id: String,
    val title: String,
    val fileName: String,
    val uploadedAt: String,
    val status: String = "Uploaded",
)

/*
 * Serializable identity document kinds, each encoded by kotlinx as its constant name.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
enum class IdentityDocumentType {
    CNIC,
    NICOP,
    POC,
    UNKNOWN,
}

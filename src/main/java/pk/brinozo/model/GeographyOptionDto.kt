/*
 * One geography entry, whose parentId holds another option's id for GeographyCatalog.children.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class GeographyOptionDto(
    val id: String,
    val kind: String,
    val name: String,
    val parentId: String? = null,
    val displayOrder: Int = 100,
)

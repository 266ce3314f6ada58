/*
 * Filters the serialized options by kind, sorts them for display, and can narrow them to the
 * children of one named parent.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class GeographyCatalog(
    val version: String = "",
    val options: List<GeographyOptionDto> = emptyList(),
) {
    /**
     * Kind matching ignores case, and ties in displayOrder are sorted by name, which is
     * case-sensitive.
     */
    fun active(kind: String): List<GeographyOptionDto> =
        options
            .filter { it.kind.equals(kind, ignoreCase = true) }
            .sortedWith(compareBy<GeographyOptionDto> { it.displayOrder }.thenBy { it.name })

    // Without a matching parent, every active option of the kind is returned.
    fun children(kind: String, parentName: String?): List<GeographyOptionDto> {
        // The search covers all kinds and takes the first name match, and a null parentName
        // matches nothing.
        val parentId = options
            .firstOrNull { it.name.equals(parentName, ignoreCase = true) }
            ?.id
        return active(kind).filter { parentId == null || it.parentId == parentId }
    }
}

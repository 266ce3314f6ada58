/*
 * Serializable announcement record; isImportant defaults to false when it is missing from the
 * input.
 */
package pk.brinozo.model

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val publishedAt: String,
    val isImportant: Boolean = false
)

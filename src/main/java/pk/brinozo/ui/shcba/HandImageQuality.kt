package pk.brinozo.ui.shcba

/**
 * Private to this file, so only code here can create or read it.
 */
private data class HandImageQuality(
    val score: Double,
    val acceptable: Boolean,
    val message: String
)

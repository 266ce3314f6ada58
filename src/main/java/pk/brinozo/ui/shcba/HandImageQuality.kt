package pk.brinozo.ui.shcba

/**
 * Internal, so the burst capture in BestFrameTakeAttempt.kt can create and read it.
 */
internal data class HandImageQuality(
    val score: Double,
    val acceptable: Boolean,
    val message: String
)

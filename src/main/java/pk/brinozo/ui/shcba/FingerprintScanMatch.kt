/*
 * Carries a match verdict with its total and component scores, plus a message.
 */
package pk.brinozo.ui.shcba

data class FingerprintScanMatch(
    val matched: Boolean,
    val score: Int,
    val orientationScore: Int,
    val textureScore: Int,
    val message: String
)

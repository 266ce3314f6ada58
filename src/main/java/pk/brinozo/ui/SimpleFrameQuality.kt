/*
 * Carries a frame's usability verdict, card presence, brightness, contrast and card score, plus
 * optional card geometry.
 */
package pk.brinozo.ui

import pk.brinozo.document.CardGeometryResult

internal data class SimpleFrameQuality(
    val usable: Boolean,
    val cardPresent: Boolean,
    val message: String,
    val brightness: Int,
    val contrast: Int,
    val cardScore: Int,
    val geometry: CardGeometryResult? = null,
)

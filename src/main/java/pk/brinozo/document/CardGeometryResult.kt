/*
 * Score, normalised position and size, shape measures and corners of the best detected card
 * candidate.
 */
package pk.brinozo.document

import org.opencv.core.Point

data class CardGeometryResult(
    val score: Int,
    val centerX: Float,
    val centerY: Float,
    val widthRatio: Float,
    val heightRatio: Float,
    val aspectRatio: Float,
    val rectangularity: Float,
    internal val corners: List<Point>,
)

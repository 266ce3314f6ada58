/*
 * Image blur, brightness, glare and shadow measurements with a pass flag and notes.
 */
package pk.brinozo.model

data class ImageQuality(
    val blurVariance: Double,
    val meanBrightness: Double,
    val passed: Boolean,
    val notes: List<String>,
    val glareRatio: Double = 0.0,
    val shadowRatio: Double = 0.0,
)

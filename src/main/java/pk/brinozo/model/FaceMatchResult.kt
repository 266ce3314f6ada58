/*
 * Holds a face comparison's similarity score, the threshold applied and the resulting match
 * verdict.
 */
package pk.brinozo.model

data class FaceMatchResult(
    val similarity: Double,
    val threshold: Double,
    val matched: Boolean,
    val engine: String = "OpenCV SFace",
    val calibrationRequired: Boolean = true,
)

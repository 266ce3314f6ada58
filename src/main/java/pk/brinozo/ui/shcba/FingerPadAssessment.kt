/*
 * Carries an acceptability verdict, score and message, with handedness and fingertips defaulting
 * to none.
 */
package pk.brinozo.ui.shcba

data class FingerPadAssessment(
    val acceptable: Boolean,
    val score: Int,
    val message: String,
    val handedness: String? = null,
    val handednessScore: Float = 0f,
    val fingertips: List<FingerTip> = emptyList(),
)

/*
 * Holds an acceptability verdict, score and message; both fine-detail statistics default to 0.0
 * when not given.
 */
package pk.brinozo.ui.shcba

data class IdentityStillCheck(
    val acceptable: Boolean,
    val score: Double,
    val message: String,
    val fineDetailStd: Double = 0.0,
    val fineDetailMean: Double = 0.0
)

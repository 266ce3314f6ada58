/*
 * Records one capture's file path and quality, with its comparison lists empty by default.
 */
package pk.brinozo.ui.shcba

internal data class FingerConsensusScan(
    val path: String,
    val quality: Double,
    val comparisonLabels: List<String> = emptyList(),
    val afisScores: List<Double> = emptyList(),
    val structuralScores: List<Int> = emptyList(),
)

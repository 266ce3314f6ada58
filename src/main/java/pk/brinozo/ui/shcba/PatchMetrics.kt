/*
 * Immutable value holding one image patch's intensity, edge and ridge statistics, with value-based
 * equality.
 */
package pk.brinozo.ui.shcba

internal data class PatchMetrics(
    val mean: Double,
    val contrast: Double,
    val edge: Double,
    val samples: Int,
    val ridgeCoherence: Double,
    val ridgeCoverage: Double,
    val ridgeStrength: Double,
    val ridgeBlocks: Int,
)

/*
 * Holds one immutable snapshot of a finger-scan probe: readiness flags, frame counters, measured
 * image metrics such as coverage, sharpness and ridge values, and the threshold limits carried
 * alongside them. Every field has a default, so a fresh instance describes the starting
 * calibration state.
 */
package pk.brinozo.ui.shcba

/**
 * Being a data class, it gets value equality and copy(), so a snapshot can change a few fields and
 * keep the rest. With no arguments it starts at 0 of 8 calibration frames and 0 of 2 stable
 * frames, with progress 0.03.
 */
data class IdentityProbeFrame(
    val ready: Boolean = false,
    val calibrationReady: Boolean = false,
    val calibrationFrames: Int = 0,
    val calibrationRequiredFrames: Int = 8,
    val fingerPresent: Boolean = false,
    val positionGood: Boolean = false,
    val lightGood: Boolean = false,
    val focusGood: Boolean = false,
    val ridgesGood: Boolean = false,
    val stableFrames: Int = 0,
    val requiredStableFrames: Int = 2,
    val score: Int = 0,
    val progress: Float = 0.03f,
    val message: String = "Keep the centre guide empty while the scanner calibrates.",
    val mean: Double = 0.0,
    val skinCoverage: Double = 0.0,
    val centerSkinCoverage: Double = 0.0,
    val foregroundCoverage: Double = 0.0,
    val connectedCoverage: Double = 0.0,
    val sharpness: Double = 0.0,
    val ridgeCoverage: Double = 0.0,
    val ridgeCoherence: Double = 0.0,
    val ridgeStrength: Double = 0.0,
    val ridgeTransitions: Double = 0.0,
    val strongRidgeCells: Int = 0,
    val componentCells: Int = 0,
    val glareFraction: Double = 0.0,
    val scanLocked: Boolean = false,
    val scanElapsedMs: Long = 0L,
    val scanTargetMs: Long = 900L,
    val countdown: Int = 0,
    val fingerConfidence: Int = 0,
    val positionMinCoverage: Double = 0.55,
    val positionMaxCoverage: Double = 0.94,
    val focusSharpnessMin: Double = 2.5,
    val ridgeCoverageMin: Double = 0.18,
    val ridgeCoherenceMin: Double = 0.13,
    val ridgeStrengthMin: Double = 2.45,
    val ridgeTransitionsMin: Double = 3.0,
    val focusPeakSharpness: Double = 0.0,
    val focusPeakRatio: Double = 0.0
)

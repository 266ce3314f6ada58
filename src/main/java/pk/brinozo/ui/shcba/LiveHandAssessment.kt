/*
 * Records one readiness verdict for a live hand view, with score, message, coverage and optional
 * fingertip data; waiting() supplies the not-ready starting state.
 */
package pk.brinozo.ui.shcba

private data class LiveHandAssessment(
    val ready: Boolean,
    val score: Int,
    val message: String,
    val coverage: Double,
    val fingertips: List<FingerTip> = emptyList(),
    val tipScores: Map<String, Int> = emptyMap(),
    val readyTips: Set<String> = emptySet()
) {
    companion object {
        /**
         * Zero score and coverage with empty tip data; the message names the upper-cased hand,
         * e.g. "left" becomes LEFT, and asks for the index finger only in four-finger mode.
         */
        fun waiting(fourFingerCapture: Boolean, expectedHand: String = "RIGHT") = LiveHandAssessment(
            ready = false,
            score = 0,
            message = if (fourFingerCapture) {
                "Bring the ${expectedHand.uppercase()} index finger close to the camera."
            } else {
                "Bring the ${expectedHand.uppercase()} hand into view."
            },
            coverage = 0.0
        )
    }
}

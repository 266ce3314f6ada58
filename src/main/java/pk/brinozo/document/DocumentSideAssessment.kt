/*
 * Carries one front/back verdict: the chosen side, a confidence score, the raw front and back
 * scores, and a reason string for the user.
 */
package pk.brinozo.document

data class DocumentSideAssessment(
    val side: DetectedCardSide,
    val confidence: Int,
    val frontScore: Int,
    val backScore: Int,
    val reason: String
) {
    /**
     * This only counts as a confident mismatch at 55 or more, which is the lowest confidence
     * DocumentSideRules gives a decided side. An UNKNOWN side is never wrong.
     */
    fun isConfidentWrong(expectedFront: Boolean): Boolean = confidence >= 55 && when {
        expectedFront -> side == DetectedCardSide.BACK
        else -> side == DetectedCardSide.FRONT
    }

    /**
     * Unlike isConfidentWrong, this ignores confidence.
     */
    fun matches(expectedFront: Boolean): Boolean = when {
        expectedFront -> side == DetectedCardSide.FRONT
        else -> side == DetectedCardSide.BACK
    }

    companion object {
        val UNKNOWN = DocumentSideAssessment(
            side = DetectedCardSide.UNKNOWN,
            confidence = 0,
            frontScore = 0,
            backScore = 0,
            reason = "Checking which side of the card is visible…"
        )
    }
}

package pk.brinozo.ui.shcba

/**
 * Three-way consensus over one finger's three impressions, built from the
 * pairwise comparisons 1-2, 1-3 and 2-3.
 */
data class MinutiaeTripleConsensus(
    val matched: Boolean,
    val pair12: MinutiaePairMatch,
    val pair13: MinutiaePairMatch,
    val pair23: MinutiaePairMatch,
    val message: String,
) {
    /**
     * Always exactly three entries, ordered 1-2, 1-3, 2-3, so index 1 of the sorted scores is the
     * median.
     */
    val pairs: List<MinutiaePairMatch> get() = listOf(pair12, pair13, pair23)

    /** Lowest AFIS score among the three pairs. */
    val weakestAfis: Double get() = pairs.minOf { it.sourceAfisScore }

    /** Middle of the three sorted AFIS scores. */
    val medianAfis: Double get() = pairs.map { it.sourceAfisScore }.sorted()[1]
}

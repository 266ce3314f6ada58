package pk.brinozo.ui.shcba

/** Result of comparing one two-print pairing of the three captured impressions. */
data class MinutiaePairMatch(
    val matched: Boolean,
    val sourceAfisScore: Double,
    val structuralScore: Int,
    val message: String,
)

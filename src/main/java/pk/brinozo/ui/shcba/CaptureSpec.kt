package pk.brinozo.ui.shcba

/**
 * Describes one capture step; expectedHand and enterFromRight are set independently of each other.
 */
internal data class CaptureSpec(
    val key: String,
    val english: String,
    val urdu: String,
    val instruction: String,
    /** Physical hand expected for this capture. */
    val expectedHand: String,
    val enterFromRight: Boolean,
) {
    /** The hand this spec expects, as a [ScanSide]. */
    val side: ScanSide get() = ScanSide.valueOf(expectedHand.uppercase())

    fun wrongHandHintText(): String =
        "This looks like the other hand • scan the ${expectedHand.uppercase()} index finger."

    fun instructionText(): String = instruction
}

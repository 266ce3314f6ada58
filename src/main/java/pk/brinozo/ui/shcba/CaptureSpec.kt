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
)

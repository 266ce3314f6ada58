package pk.brinozo.ui.shcba

/**
 * What the latest processed scanner frame or still left behind, read by [CaptureResultHandler].
 * Written from the analysis thread, read on the main thread.
 */
internal object ScannerCaptureView {
    /** The side message of the latest still, or null when it gave none. */
    @Volatile var lastPadMessage: String? = null
    /** The side that message was about. */
    @Volatile var lastPadSide: ScanSide? = null
    /** The latest guidance text. */
    @Volatile var lastHint: String? = null
    /** The latest quality score, 0 to 100. */
    @Volatile var lastQuality: Float = 0f
}

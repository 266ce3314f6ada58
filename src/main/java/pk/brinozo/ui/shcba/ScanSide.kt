package pk.brinozo.ui.shcba

/** The hand a scan belongs to; the names match CaptureSpec.expectedHand. */
enum class ScanSide { RIGHT, LEFT }

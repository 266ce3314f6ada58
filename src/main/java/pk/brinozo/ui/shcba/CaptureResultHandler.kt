package pk.brinozo.ui.shcba

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Capture callback: refreshes side/crop hints from [ScannerCaptureView] and records
 * whether the capture was accepted.
 */
internal class CaptureResultHandler(
    private val spec: CaptureSpec,
    private val sideError: MutableState<String?>,
    private val feedback: MutableState<String>,
    private val cropHintLabel: MutableState<String?>,
    private val cropQuality: MutableFloatState,
    private val capturedSide: MutableState<ScanSide?>,
    private val ready: MutableState<Boolean>,
    private val captureProgress: MutableFloatState,
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        // ScannerCaptureView is one shared object, so these hold whatever the latest processed
        // frame left there.
        val hint = ScannerCaptureView.lastPadMessage
        val hintSide = ScannerCaptureView.lastPadSide
        // A wrong-hand error needs both a side hint and a side other than this spec's; a null hint
        // clears any earlier error.
        sideError.value = if (hint != null && hintSide != spec.side) {
            spec.wrongHandHintText()
        } else {
            null
        }
        feedback.value = spec.instructionText()
        cropHintLabel.value = ScannerCaptureView.lastHint
        cropQuality.floatValue = ScannerCaptureView.lastQuality
        capturedSide.value = spec.side
        ready.value = accepted
        // Progress is all or nothing: full on accept, zero on reject.
        captureProgress.floatValue = if (accepted) 1f else 0f
    }
}

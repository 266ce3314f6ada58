/*
 * Handles the result of saving the liveness selfie. On success it hands the saved file's absolute
 * path to the callback. On error it resets the shared capture state and writes two messages.
 */
package pk.brinozo.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

private class LivenessSelfieCaptureCallback(
    private val onPassedAndCaptured: (String) -> Unit,
    private val file: File,
    private val captured: AtomicBoolean,
    private val selfieStableFrames: Ref.IntRef,
    private val fatalError: MutableState<String?>,
    private val issue: MutableState<String?>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        onPassedAndCaptured(file.absolutePath)
    }

    override fun onError(exception: ImageCaptureException) {
        // Clears the captured flag and zeroes the stable-frame count, which are shared with the
        // capture code.
        captured.set(false)
        selfieStableFrames.element = 0
        // Falls back to fixed text when the exception has no message.
        fatalError.value = exception.message ?: "Could not capture liveness selfie"
        issue.value = "Selfie capture failed — hold still and try again"
    }
}

/*
 * Releases the camera when its Compose effect ends. It cancels focus metering, clears the Camera2
 * capture-request options, and turns off the torch if it is lit. It then returns the shared focus
 * and binding state to its starting values and unbinds the preview, capture and analysis use cases
 * from the provider. Each camera call is wrapped in runCatching, so one failing call does not stop
 * the rest of the teardown.
 */
package pk.brinozo.ui.shcba

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class DisposeCamera(
    private val cameraRef: MutableState<androidx.camera.core.Camera?>,
    private val disposableEffectScope: androidx.compose.runtime.DisposableEffectScope,
    private val torchEnabled: MutableState<Boolean>,
    private val manualAfOff: MutableState<Boolean>,
    private val focusLocked: MutableState<Boolean>,
    private val focusCalibrating: MutableState<Boolean>,
    private val focusBestDistance: MutableFloatState,
    private val focusMode: MutableState<String>,
    private val focusRevalidating: MutableState<Boolean>,
    private val cameraBound: MutableState<Boolean>,
    private val providerRef: MutableState<ProcessCameraProvider?>,
    private val previewUseCase: androidx.camera.core.Preview,
    private val imageCapture: androidx.camera.core.ImageCapture,
    private val imageAnalysis: androidx.camera.core.ImageAnalysis
) : DisposableEffectResult {
    override fun dispose() {
        cameraRef.value?.also { camera ->
            runCatching { camera.cameraControl.cancelFocusAndMetering() }
            runCatching { Camera2CameraControl.from(camera.cameraControl).clearCaptureRequestOptions() }
            // The torch is switched off only when the state says it is on; the flag itself is
            // cleared on the next line either way.
            if (torchEnabled.value) runCatching { camera.cameraControl.enableTorch(false) }
        }
        torchEnabled.value = false
        // Focus state is reset so a later bind does not inherit a lock, a calibration run or a
        // measured best distance.
        manualAfOff.value = false
        focusLocked.value = false
        focusCalibrating.value = false
        focusBestDistance.value = 0f
        focusMode.value = "STARTING"
        focusRevalidating.value = false
        cameraBound.value = false
        cameraRef.value = null
        providerRef.value?.also { provider ->
            runCatching {
                // Only these three use cases are unbound, so anything else bound to the provider
                // stays bound.
                provider.unbind(previewUseCase, imageCapture, imageAnalysis)
            }
        }
    }
}

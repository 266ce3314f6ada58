package pk.brinozo.ui.shcba

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class DisposeCamera(
    private val cameraRefDelegate: MutableState<androidx.camera.core.Camera?>,
    private val disposableEffectScope: androidx.compose.runtime.DisposableEffectScope,
    private val torchEnabledDelegate: MutableState<Boolean>,
    private val manualAfOffDelegate: MutableState<Boolean>,
    private val focusLockedDelegate: MutableState<Boolean>,
    private val focusCalibratingDelegate: MutableState<Boolean>,
    private val focusBestDistanceDelegate: MutableFloatState,
    private val focusModeDelegate: MutableState<String>,
    private val focusRevalidatingDelegate: MutableState<Boolean>,
    private val cameraBoundDelegate: MutableState<Boolean>,
    private val providerRefDelegate: MutableState<ProcessCameraProvider?>,
    private val previewUseCase: androidx.camera.core.Preview,
    private val imageCapture: androidx.camera.core.ImageCapture,
    private val imageAnalysis: androidx.camera.core.ImageAnalysis
) : DisposableEffectResult {
    /**
     * Each camera call is wrapped in runCatching so one failure cannot skip the state reset and
     * unbind that follow.
     */
    override fun dispose() {
        cameraRefDelegate.value?.also { camera ->
            runCatching { camera.cameraControl.cancelFocusAndMetering() }
            runCatching { Camera2CameraControl.from(camera.cameraControl).clearCaptureRequestOptions() }
            // The torch is only switched off when marked on. The flag is cleared below regardless.
            if (torchEnabledDelegate.value) runCatching { camera.cameraControl.enableTorch(false) }
        }
        // Restores the starting values, with focus unlocked, no calibration, best distance 0f and
        // mode "STARTING", so a new binding starts fresh.
        torchEnabledDelegate.value = false
        manualAfOffDelegate.value = false
        focusLockedDelegate.value = false
        focusCalibratingDelegate.value = false
        focusBestDistanceDelegate.value = 0f
        focusModeDelegate.value = "STARTING"
        focusRevalidatingDelegate.value = false
        cameraBoundDelegate.value = false
        cameraRefDelegate.value = null
        // Unbinds only these three use cases. Other use cases bound to the provider stay bound.
        providerRefDelegate.value?.also { provider ->
            runCatching {
                provider.unbind(previewUseCase, imageCapture, imageAnalysis)
            }
        }
    }
}

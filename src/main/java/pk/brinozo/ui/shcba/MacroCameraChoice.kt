/*
 * Binds a CameraSelector to its camera ids and focus data, and keeps the logical camera's own
 * minimum focus alongside.
 */
package pk.brinozo.ui.shcba

import androidx.camera.core.CameraSelector

private data class MacroCameraChoice(
    val selector: CameraSelector,
    val logicalCameraId: String,
    val physicalCameraId: String?,
    val minimumFocusDiopters: Float,
    val focusCalibration: Int?,
    val logicalMinimumFocusDiopters: Float
)

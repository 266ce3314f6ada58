/*
 * Describes one camera option: a logical id, an optional physical id, minimum focus diopters and
 * an optional calibration value.
 */
package pk.brinozo.ui.shcba

private data class MacroCameraCandidate(
    val logicalCameraId: String,
    val physicalCameraId: String?,
    val minimumFocusDiopters: Float,
    val focusCalibration: Int?
)

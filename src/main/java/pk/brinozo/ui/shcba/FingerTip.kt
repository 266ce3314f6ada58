/*
 * Names a fingertip point; pad coordinates default to the tip's x and y.
 */
package pk.brinozo.ui.shcba

data class FingerTip(
    val name: String,
    val x: Float,
    val y: Float,
    val padX: Float = x,
    val padY: Float = y,
)

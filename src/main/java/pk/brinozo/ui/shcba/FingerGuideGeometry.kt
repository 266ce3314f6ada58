package pk.brinozo.ui.shcba

/** Normalised coordinates of the finger guide. */
object FingerGuideGeometry {
    const val LEFT = 0.24f
    const val TOP = 0.24f
    const val RIGHT = 0.76f
    const val BOTTOM = 0.72f
    /**
     * These are the midpoints of the bounds: (0.24+0.76)/2 = 0.50 and (0.24+0.72)/2 = 0.48.
     */
    const val CENTER_X = 0.50f
    const val CENTER_Y = 0.48f
}

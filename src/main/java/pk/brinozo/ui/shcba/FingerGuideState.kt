package pk.brinozo.ui.shcba

/** States of the finger-pad guide during capture. */
enum class FingerGuideState {
    /**
     * Declaration order fixes each ordinal, so reordering changes any comparison or storage based
     * on ordinals.
     */
    EMPTY, MOVE_TO_CENTER, MOVE_CLOSER, TOO_CLOSE, TOO_DARK, GLARE, HOLD_STILL, READY,
}

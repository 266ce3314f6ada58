package pk.brinozo.ui

/**
 * An alignment verdict for one face frame, paired with its message.
 */
private data class FaceGuide(val aligned: Boolean, val message: String)

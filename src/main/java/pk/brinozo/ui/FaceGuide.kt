/*
 * Holds an alignment flag together with a message string describing it.
 */
package pk.brinozo.ui

internal data class FaceGuide(val aligned: Boolean, val message: String)

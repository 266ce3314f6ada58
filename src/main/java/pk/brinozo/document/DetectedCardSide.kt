/*
 * Which side of a card was detected: front, back, or unknown.
 */
package pk.brinozo.document

enum class DetectedCardSide {
    FRONT,
    BACK,
    UNKNOWN
}

package pk.brinozo.document

internal enum class DetectedCardSide {
    FRONT,
    BACK,
    UNKNOWN
}

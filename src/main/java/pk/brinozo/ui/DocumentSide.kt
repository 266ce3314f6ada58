package pk.brinozo.ui

/**
 * Represents which face of the identity card is currently being captured.
 */
enum class DocumentSide { FRONT, BACK }

/*
 * Holds the outcome of checking both sides of a card: extracted CnicData, per-side image quality,
 * QR and date checks, and overall pass flags with notes.
 */
package pk.brinozo.model

/**
 * A nullable Boolean check can be left with no verdict at all.
 */
data class DocumentAnalysis(
    val data: CnicData,
    val frontQuality: ImageQuality,
    val backQuality: ImageQuality,
    val qrRawValue: String?,
    val qrConsistentWithCnic: Boolean?,
    val dateConsistency: Boolean?,
    val notExpired: Boolean?,
    val portraitFound: Boolean,
    val frontSideCorrect: Boolean? = null,
    val backSideCorrect: Boolean? = null,
    val captureRequirementsPassed: Boolean,
    val documentChecksPassed: Boolean,
    val notes: List<String>,
    val ocrScore: Int = 0,
    val ocrVariant: String = "original",
)

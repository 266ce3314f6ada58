/*
 * Holds the inputs and intermediate results of the identity verification flow in one immutable
 * data class, and derives the final outcome from the liveness, face match, document and NADRA
 * fields through decision().
 */
package pk.brinozo.model

import android.graphics.Bitmap

/**
 * Central, immutable verification state.
 */
data class VerificationState(
    val step: Step = Step.CONSENT,
    val consentGiven: Boolean = false,
    val enteredIdentityNumber: String = "",
    val frontPath: String? = null,
    val backPath: String? = null,
    val selfiePath: String? = null,
    val idPortraitPreview: Bitmap? = null,
    val document: DocumentAnalysis? = null,
    val livenessPassed: Boolean = false,
    val faceMatch: FaceMatchResult? = null,
    val faceMatchAttempts: Int = 0,
    val nadraStatus: NadraStatus = NadraStatus.NOT_REQUESTED,
    val nadraReferenceId: String? = null,
    val nadraTransactionId: String? = null,
    val nadraMaskedDestination: String? = null,
    val error: String? = null,
    val busy: Boolean = false,
    /** True while the captured card images are being analysed. */
    val analyzing: Boolean = false,
) {
    enum class Step {
        CONSENT,
        SCAN_FRONT,
        SCAN_FRONT_COMPLETE,
        SCAN_BACK,
        SCAN_BACK_COMPLETE,
        DOCUMENT_REVIEW,
        LIVENESS,
        FACE_COMPARISON,
        RESULT
    }

    /**
     * Rules are checked in order, so a failed liveness or face match outweighs everything, and
     * failed document checks take precedence over any NADRA verdict.
     */
    fun decision(): VerificationDecision = when {
        // A null faceMatch does not fail here; only an explicit non-match does.
        !livenessPassed || faceMatch?.matched == false -> VerificationDecision.FAILED
        // A missing document counts as not passed.
        document?.documentChecksPassed != true -> VerificationDecision.MANUAL_REVIEW
        nadraStatus == NadraStatus.VERIFIED -> VerificationDecision.VERIFIED
        nadraStatus == NadraStatus.NOT_VERIFIED -> VerificationDecision.FAILED
        else -> VerificationDecision.MANUAL_REVIEW
    }
}

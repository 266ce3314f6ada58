/*
 * Lists the three possible outcomes of a verification, one per constant.
 */
package pk.brinozo.model

enum class VerificationDecision {
    VERIFIED,
    FAILED,
    MANUAL_REVIEW,
}

/*
 * Defines six status values, including an OTP-required state and an error outcome.
 */
package pk.brinozo.model

enum class NadraStatus {
    NOT_REQUESTED,
    NOT_CONFIGURED,
    OTP_REQUIRED,
    VERIFIED,
    NOT_VERIFIED,
    ERROR,
}

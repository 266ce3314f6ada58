/*
 * Declaration order fixes each step's ordinal, from PERSONAL (0) to BIOMETRIC (5).
 */
package pk.brinozo.app

enum class RegistrationStep {
    PERSONAL,
    CONTACT,
    PROFESSIONAL,
    SPONSORS,
    SECURITY,
    BIOMETRIC,
}

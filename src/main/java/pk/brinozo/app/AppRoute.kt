/*
 * Names the screens the app can show, from splash and sign-in through password recovery and
 * registration to the member home.
 */
package pk.brinozo.app

enum class AppRoute {
    SPLASH,
    UPDATE_REQUIRED,
    WELCOME,
    IDENTIFY_ME,
    LOGIN,
    LEGACY_ACTIVATION,
    PROFILE_UPDATE,
    REGISTRATION_LOOKUP,
    PASSWORD_RECOVERY,
    PASSWORD_RECOVERY_FACE,
    PASSWORD_RECOVERY_FACE_WAITING,
    PASSWORD_RECOVERY_SET_PASSWORD,
    IDENTITY_VERIFICATION,
    REGISTRATION,
    SUBMITTED,
    MEMBER_HOME,
}

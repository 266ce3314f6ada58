package pk.brinozo.model

import kotlinx.serialization.Serializable

/**
 * Marked serializable so kotlinx.serialization can build it from encoded input. Every property has
 * a default, so a field missing from the input takes the value shown here instead of failing
 * decoding. The latest-app fields default to null, so a config decoded without them carries no
 * version, release notes or links, and appUpdateEnforced stays false unless the input sets it.
 */
@Serializable
data class PortalAppConfig(
    val proposerSeconderRequired: Boolean = false,
    val minimumSponsorStandingYears: Int = 10,
    val nadraEnabled: Boolean = false,
    val annualFeeAmountPkr: Int = 3000,
    val geographyVersion: String = "",
    val biometricRequired: Boolean = false,
    val allowDeviceBiometricConfirmation: Boolean = true,
    val allowCameraThumbCapture: Boolean = false,
    val rightHandCameraRequired: Boolean = false,
    val minimumFingerQualityScore: Int = 60,
    val identityVerificationEnabled: Boolean = false,
    val identityVerificationMode: String = "LIVE_FACE_1_TO_1",
    val latestAppVersion: String? = null,
    val latestAppVersionCode: Int? = null,
    val latestAppReleaseNotes: String? = null,
    val latestAppReleasePageUrl: String? = null,
    val latestAppDownloadUrl: String? = null,
    val appUpdateEnforced: Boolean = false,
    val passwordRecoveryEmailEnabled: Boolean = false,
    val passwordRecoverySmsEnabled: Boolean = false,
    val passwordRecoveryFaceEnabled: Boolean = true,
    val legacyMemberActivationEnabled: Boolean = false,
    val captchaEnabled: Boolean = true,
    val maxPhoneAttemptsPerHour: Int = 5
)

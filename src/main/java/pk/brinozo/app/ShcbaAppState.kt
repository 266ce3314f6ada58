/*
 * Holds the whole portal app state as one immutable value: where the user is (route, registration
 * step, member section), the registration draft and its results, the signed-in session and member
 * data lists, captcha and legacy activation details, password recovery results, and the app
 * version check with busy, message and error flags. Because every property is a val, a change
 * means building a new instance, typically with copy.
 */
package pk.brinozo.app

import pk.brinozo.model.Announcement
import pk.brinozo.model.CaptchaChallenge
import pk.brinozo.model.CertificateRecord
import pk.brinozo.model.GeographyCatalog
import pk.brinozo.model.IdentityVerificationResult
import pk.brinozo.model.LoginHistoryEntry
import pk.brinozo.model.MemberSession
import pk.brinozo.model.MemberSummary
import pk.brinozo.model.PasswordRecoveryRequestResult
import pk.brinozo.model.PasswordRecoveryStatus
import pk.brinozo.model.PaymentRecord
import pk.brinozo.model.PortalAppConfig
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.model.RegistrationReceipt
import pk.brinozo.model.RegistrationStatus

/**
 * Every property has a default, so ShcbaAppState() starts on SPLASH, PERSONAL and HOME with no
 * session, empty lists, not busy, and the version neither verified nor needing an update. The
 * nullable properties stay null until a value is set.
 */
data class ShcbaAppState(
    val route: AppRoute = AppRoute.SPLASH,
    val registrationStep: RegistrationStep = RegistrationStep.PERSONAL,
    val memberSection: MemberSection = MemberSection.HOME,
    val draft: RegistrationDraft = RegistrationDraft(),
    val registrationReceipt: RegistrationReceipt? = null,
    val registrationStatus: RegistrationStatus? = null,
    val identityVerificationResult: IdentityVerificationResult? = null,
    val portalConfig: PortalAppConfig = PortalAppConfig(),
    val geography: GeographyCatalog = GeographyCatalog(),
    val session: MemberSession? = null,
    val announcements: List<Announcement> = emptyList(),
    val payments: List<PaymentRecord> = emptyList(),
    val loginHistory: List<LoginHistoryEntry> = emptyList(),
    val certificates: List<CertificateRecord> = emptyList(),
    val memberSearchResults: List<MemberSummary> = emptyList(),
    val sponsorSearchResults: List<MemberSummary> = emptyList(),
    val rememberedMembershipNumber: String = "",
    val captchaChallenge: CaptchaChallenge? = null,
    val captchaPurpose: String = "",
    val legacyActivationChallengeId: String? = null,
    val legacyActivationToken: String? = null,
    val legacyActivationMembershipNumber: String = "",
    val passwordRecoveryResult: PasswordRecoveryRequestResult? = null,
    val passwordRecoveryStatus: PasswordRecoveryStatus? = null,
    val busy: Boolean = false,
    val appVersionVerified: Boolean = false,
    val appUpdateRequired: Boolean = false,
    val appVersionCheckError: String? = null,
    val message: String? = null,
    val error: String? = null,
)

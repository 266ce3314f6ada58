/*
 * Declares the suspending operations a member-portal client exposes: app configuration and
 * captchas, login, password change and face-based recovery, legacy account activation,
 * registration with image files, identity checks, profile updates, payments, certificates,
 * announcements and member search. Each method returns a Kotlin Result, which holds either the
 * value or the failure. Multi-step flows are visible in the parameters: the recovery calls share a
 * recoveryId and accessToken across status, face submission and completion, and legacy activation
 * passes a challengeId from verification into completion together with an activationToken.
 */
package pk.brinozo.portal

import java.io.File

import pk.brinozo.model.Announcement
import pk.brinozo.model.CaptchaChallenge
import pk.brinozo.model.CertificateRecord
import pk.brinozo.model.GeographyCatalog
import pk.brinozo.model.IdentityVerificationResult
import pk.brinozo.model.LegacyActivationCompleteResult
import pk.brinozo.model.LegacyActivationStartResult
import pk.brinozo.model.LegacyActivationVerifyResult
import pk.brinozo.model.LoginHistoryEntry
import pk.brinozo.model.MemberProfileUpdateSubmission
import pk.brinozo.model.MemberSession
import pk.brinozo.model.MemberSummary
import pk.brinozo.model.PasswordRecoveryRequestResult
import pk.brinozo.model.PasswordRecoveryStatus
import pk.brinozo.model.PaymentRecord
import pk.brinozo.model.PortalAppConfig
import pk.brinozo.model.RegistrationAttemptUpdate
import pk.brinozo.model.RegistrationPrecheckResult
import pk.brinozo.model.RegistrationReceipt
import pk.brinozo.model.RegistrationStatus
import pk.brinozo.model.RegistrationSubmission

interface PortalRepository {
    suspend fun appConfig(): Result<PortalAppConfig>

    suspend fun captcha(purpose: String): Result<CaptchaChallenge>

    /**
     * The captcha token and answer have defaults, so callers may omit them, but the two are meant
     * to be supplied as a pair.
     */
    suspend fun login(
        loginId: String,
        password: String,
        captchaToken: String = "",
        captchaAnswer: String = "",
    ): Result<MemberSession>

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
    ): Result<Unit>

    suspend fun requestPasswordRecovery(
        membershipNumber: String,
        channel: String,
    ): Result<PasswordRecoveryRequestResult>

    suspend fun passwordRecoveryStatus(
        recoveryId: String,
        accessToken: String,
    ): Result<PasswordRecoveryStatus>

    /**
     * The selfie goes over as a File, so the caller must have written the image to disk before
     * calling.
     */
    suspend fun submitPasswordRecoveryFace(
        recoveryId: String,
        accessToken: String,
        selfie: File,
    ): Result<PasswordRecoveryStatus>

    suspend fun completeFacePasswordRecovery(
        recoveryId: String,
        accessToken: String,
        newPassword: String,
    ): Result<Unit>

    suspend fun startLegacyActivation(
        mobileNumber: String,
        captchaToken: String,
        captchaAnswer: String,
    ): Result<LegacyActivationStartResult>

    suspend fun verifyLegacyActivation(
        challengeId: String,
        otp: String,
    ): Result<LegacyActivationVerifyResult>

    suspend fun completeLegacyActivation(
        challengeId: String,
        activationToken: String,
        password: String,
    ): Result<LegacyActivationCompleteResult>

    suspend fun loginHistory(): Result<List<LoginHistoryEntry>>

    suspend fun geography(): Result<GeographyCatalog>

    /**
     * This looks up a known application by its id and status token, while lookupRegistrationStatus
     * below takes a single free-form query instead.
     */
    suspend fun registrationStatus(applicationId: String, statusToken: String): Result<RegistrationStatus>

    suspend fun lookupRegistrationStatus(query: String): Result<RegistrationStatus>

    suspend fun precheckRegistration(
        identityNumber: String,
        membershipNumber: String = "",
    ): Result<RegistrationPrecheckResult>

    /**
     * The front, back and selfie images are required, while the document portrait and both
     * index-finger images are nullable and default to null, so callers can leave them out.
     */
    suspend fun submitRegistration(
        submission: RegistrationSubmission,
        frontImage: File,
        backImage: File,
        selfieImage: File,
        documentPortrait: File? = null,
        leftIndexImage: File? = null,
        rightIndexImage: File? = null,
    ): Result<RegistrationReceipt>

    suspend fun updateRegistrationAttempt(update: RegistrationAttemptUpdate): Result<Unit>

    /**
     * livenessPassed defaults to true, so a caller that skips the argument reports a passed
     * liveness check.
     */
    suspend fun verifyIdentity(
        identityNumber: String,
        liveSelfie: File,
        livenessPassed: Boolean = true,
        captchaToken: String = "",
        captchaAnswer: String = "",
    ): Result<IdentityVerificationResult>

    suspend fun submitProfileUpdate(
        update: MemberProfileUpdateSubmission,
    ): Result<String>

    suspend fun paymentHistory(): Result<List<PaymentRecord>>

    suspend fun startAnnualFeePayment(year: Int): Result<String>

    suspend fun certificates(): Result<List<CertificateRecord>>

    suspend fun uploadCertificate(title: String, file: File): Result<CertificateRecord>

    suspend fun announcements(): Result<List<Announcement>>

    /**
     * minimumStandingYears is nullable and defaults to null, so callers can search without giving
     * a standing filter.
     */
    suspend fun searchApprovedMembers(
        query: String,
        minimumStandingYears: Int? = null,
    ): Result<List<MemberSummary>>
}

/*
 * Implements PortalRepository without touching the network or any storage: every call builds its
 * Result from fixed values in this class or from values computed on the spot. Most calls succeed
 * at once. login, submitRegistration and changePassword suspend with delay before they answer, and
 * login and submitRegistration only succeed in debug builds. No method changes shared state, so
 * calls can come in any order, and nothing submitted shows up in later answers. The injected
 * context is stored but no method reads it.
 */
package pk.brinozo.portal

import android.content.Context
import kotlinx.coroutines.delay
import pk.brinozo.BuildConfig
import pk.brinozo.model.Announcement
import pk.brinozo.model.CaptchaChallenge
import pk.brinozo.model.CertificateRecord
import pk.brinozo.model.GeographyCatalog
import pk.brinozo.model.GeographyOptionDto
import pk.brinozo.model.IdentityVerificationResult
import pk.brinozo.model.LegacyActivationCompleteResult
import pk.brinozo.model.LegacyActivationStartResult
import pk.brinozo.model.LegacyActivationVerifyResult
import pk.brinozo.model.LoginHistoryEntry
import pk.brinozo.model.MemberProfile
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
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Offline stand-in for the portal API, returning fixed preview data. */
class MockPortalRepository(private val context: Context) : PortalRepository {
    /**
     * The one fixed profile that a successful login puts into the session. Its membershipNumber is
     * the same string that login accepts as the ID, so the signed-in member is the one that ID
     * names.
     */
    private val demoProfile = MemberProfile(
        memberId = "demo-member-001",
        membershipNumber = "SHCBA-12547",
        name = "Ali Raza",
        fatherOrHusbandName = "Muhammad Ahmed",
        identityNumber = "42101-1234567-1",
        dateOfBirth = "12-05-1990",
        gender = "Male",
        countryOfStay = "Pakistan",
        bloodGroup = "O+",
        email = "ali.raza@example.com",
        cell2 = "+92 300 1234567",
        cell1 = "+92 321 7654321",
        officeAddress = "Office 12, Lawyers' Chambers, Karachi",
        residenceAddress = "House 12, Street 5, DHA, Karachi",
        permanentAddress = "House 12, Street 5, DHA, Karachi",
        residenceNumber = "021-35670000",
        division = "Karachi",
        district = "Karachi South",
        subDistrict = "Saddar",
        ledgerNumber = "SBC-45678",
        barAssociationMembershipNumber = "SHCBA-12547",
        lowerCourtEnrolmentDate = "12-06-2015",
        highCourtEnrolmentDate = "20-08-2018",
        qrPayload = "shcba://member/SHCBA-12547",
    )

    /**
     * Publishes the running app's version as the current release and turns on the features the
     * app offers.
     */
    override suspend fun appConfig(): Result<PortalAppConfig> = Result.success(
        PortalAppConfig(
            identityVerificationEnabled = true,
            legacyMemberActivationEnabled = true,
            latestAppVersion = BuildConfig.VERSION_NAME,
            latestAppVersionCode = BuildConfig.VERSION_CODE,
        ),
    )

    /**
     * The fourth argument is the parent ID, which links each node to its parent. Divisions have no
     * parent. Sub-districts hang off districts, not cities. displayOrder orders siblings under the
     * same parent.
     */
    override suspend fun geography(): Result<GeographyCatalog> = Result.success(
        GeographyCatalog(
            version = "mock-1",
            options = listOf(
                GeographyOptionDto("div-karachi", "DIVISION", "Karachi", displayOrder = 10),
                GeographyOptionDto("div-hyderabad", "DIVISION", "Hyderabad", displayOrder = 20),
                GeographyOptionDto("dist-south", "DISTRICT", "Karachi South", "div-karachi", 10),
                GeographyOptionDto("dist-hyd", "DISTRICT", "Hyderabad", "div-hyderabad", 10),
                GeographyOptionDto("city-karachi-south", "CITY", "Karachi", "dist-south", 10),
                GeographyOptionDto("city-hyd", "CITY", "Hyderabad", "dist-hyd", 10),
                GeographyOptionDto("sub-saddar", "SUB_DISTRICT", "Saddar", "dist-south", 10),
                GeographyOptionDto("sub-qasimabad", "SUB_DISTRICT", "Qasimabad", "dist-hyd", 10),
            ),
        ),
    )

    /**
     * Accepts and drops every update. Nothing is recorded, so later calls never reflect it.
     */
    override suspend fun updateRegistrationAttempt(update: RegistrationAttemptUpdate): Result<Unit> = Result.success(Unit)

    /**
     * Ignores both numbers and always allows registration, so any flow gated on this precheck goes
     * ahead.
     */
    override suspend fun precheckRegistration(identityNumber: String, membershipNumber: String): Result<RegistrationPrecheckResult> =
        Result.success(RegistrationPrecheckResult(canRegister = true, message = "Preview mode"))

    /**
     * The selfie file, liveness flag and captcha values are never read. The Result is a success
     * that carries verified = false, so callers must check that flag, not the Result state.
     */
    override suspend fun verifyIdentity(
        identityNumber: String,
        liveSelfie: File,
        livenessPassed: Boolean,
        captchaToken: String,
        captchaAnswer: String,
    ): Result<IdentityVerificationResult> = Result.success(
        IdentityVerificationResult(
            verified = false,
            result = "NOT_VERIFIED",
            message = "Identity verification requires the live SHCBA portal.",
        ),
    )

    /**
     * None of the image files are opened or sent. Only submission.nadraVerified affects the
     * receipt.
     */
    override suspend fun submitRegistration(
        submission: RegistrationSubmission,
        frontImage: File,
        backImage: File,
        selfieImage: File,
        documentPortrait: File?,
        leftIndexImage: File?,
        rightIndexImage: File?,
    ): Result<RegistrationReceipt> {
        // The 650 ms wait comes before the build check, so release builds also wait before they
        // get their failure.
        delay(650)
        // Release builds get the error as a failed Result, not as a thrown exception.
        if (!BuildConfig.DEBUG) {
            return Result.failure(
                IllegalStateException("The SHCBA portal connection has not been activated for this release build."),
            )
        }
        // Example: when currentTimeMillis is 1700000123456, its last eight digits 00123456 follow
        // the prefix. Two calls in the same millisecond therefore get the same ID. approvalMode is
        // single approval only when nadraVerified is true.
        return Result.success(
            RegistrationReceipt(
                applicationId = "SHCBA-REG-${System.currentTimeMillis().toString().takeLast(8)}",
                status = "PENDING_APPROVAL_PREVIEW",
                approvalMode = if (submission.nadraVerified) "SINGLE_APPROVAL" else "DUAL_APPROVAL",
                message = "Development preview: application received locally.",
            ),
        )
    }

    /**
     * Echoes applicationId and ignores statusToken, so every ID reports the same pending status
     * with counts 0 and 2.
     */
    override suspend fun registrationStatus(applicationId: String, statusToken: String): Result<RegistrationStatus> =
        Result.success(RegistrationStatus(applicationId, "PENDING_APPROVAL", "DUAL_APPROVAL", 0, 2, "Application is pending approval."))

    /**
     * A blank or all-space query becomes the preview ID. Any other query is echoed exactly as
     * given, untrimmed, so " ABC " keeps its spaces.
     */
    override suspend fun lookupRegistrationStatus(query: String): Result<RegistrationStatus> =
        Result.success(RegistrationStatus(query.ifBlank { "SHCBA-REG-PREVIEW" }, "PENDING_APPROVAL", "DUAL_APPROVAL", 0, 2, "Application is pending approval."))

    override suspend fun login(loginId: String, password: String, captchaToken: String, captchaAnswer: String): Result<MemberSession> {
        // The 450 ms wait applies to both the success path and the failure path.
        delay(450)
        // Demo sign-in is only accepted in debug builds.
        if (BuildConfig.DEBUG && loginId.trim().equals("SHCBA-12547", ignoreCase = true) && password == "Demo@123") {
            // The token is a constant, so every successful login yields an identical session.
            return Result.success(MemberSession("demo-token", demoProfile))
        }
        // Every release build ends here, and so does any other ID or password in a debug build.
        return Result.failure(IllegalStateException("The SHCBA portal is not connected yet. Only approved members will be able to sign in when the portal API is activated."))
    }

    /**
     * Only purpose varies: it is upper-cased into the challenge. The question and the 600 are
     * fixed, and no method here checks an answer against it.
     */
    override suspend fun captcha(purpose: String): Result<CaptchaChallenge> =
        Result.success(CaptchaChallenge(purpose.uppercase(), "2 + 3 = ?", "mock", 600))
    /**
     * Start, verify and complete each return fixed values whatever they are given. Verify and
     * complete never compare the challenge ID that start returns, so they work in any order or
     * alone. The masked number is not built from mobileNumber.
     */
    override suspend fun startLegacyActivation(
        mobileNumber: String,
        captchaToken: String,
        captchaAnswer: String,
    ): Result<LegacyActivationStartResult> =
        Result.success(LegacyActivationStartResult("mock-challenge", "*******4567", "Mock activation code sent"))

    /**
     * Any OTP is accepted, so the verify step always passes.
     */
    override suspend fun verifyLegacyActivation(challengeId: String, otp: String): Result<LegacyActivationVerifyResult> =
        Result.success(LegacyActivationVerifyResult("mock-token", "SHCBA-DEMO", "Mobile verified"))

    /**
     * The password is neither validated nor stored, and login still accepts only its fixed pair.
     */
    override suspend fun completeLegacyActivation(challengeId: String, activationToken: String, password: String): Result<LegacyActivationCompleteResult> =
        Result.success(LegacyActivationCompleteResult("Account activated", "SHCBA-DEMO"))

    /**
     * The submission is dropped. Only the confirmation message comes back.
     */
    override suspend fun submitProfileUpdate(update: MemberProfileUpdateSubmission): Result<String> =
        Result.success("Profile update submitted for approval")

    /**
     * Each call makes a fresh random recoveryId, but the access token is constant. The later
     * recovery calls never look the ID up, so any recoveryId works with them.
     */
    override suspend fun requestPasswordRecovery(membershipNumber: String, channel: String): Result<PasswordRecoveryRequestResult> =
        Result.success(
            PasswordRecoveryRequestResult(
                status = "FACE_REQUIRED",
                message = "Preview recovery request accepted.",
                recoveryId = "mock-recovery-${UUID.randomUUID()}",
                accessToken = "mock-recovery-token",
            ),
        )

    /**
     * The selfie file is not read. The pending status is returned even for an unknown recoveryId.
     */
    override suspend fun submitPasswordRecoveryFace(recoveryId: String, accessToken: String, selfie: File): Result<PasswordRecoveryStatus> =
        Result.success(PasswordRecoveryStatus("PENDING_FACE_REVIEW", "Preview face recovery submitted."))

    /**
     * Always reports approved, even when no face was submitted, so a caller that polls here moves
     * straight on to completion.
     */
    override suspend fun passwordRecoveryStatus(recoveryId: String, accessToken: String): Result<PasswordRecoveryStatus> =
        Result.success(PasswordRecoveryStatus("FACE_APPROVED", "Preview face recovery approved."))

    /**
     * The new password is kept nowhere, so login behaviour does not change after recovery.
     */
    override suspend fun completeFacePasswordRecovery(recoveryId: String, accessToken: String, newPassword: String): Result<Unit> =
        Result.success(Unit)

    /**
     * A member is kept only when both conditions hold. A null minimum turns off the standing
     * check, and a member with null standingYears counts as 0. A blank query matches everyone;
     * otherwise it is a case-insensitive substring match on name or membership number. Example: an
     * empty query with minimum 15 keeps the members with 18, 21 and 15 years and drops those with
     * 14 and 12.
     */
    override suspend fun searchApprovedMembers(query: String, minimumStandingYears: Int?): Result<List<MemberSummary>> {
        val members = listOf(
            MemberSummary("m1", "SHCBA-10231", "Ayesha Khan", standingYears = 14),
            MemberSummary("m2", "SHCBA-09882", "Bilal Ahmed", standingYears = 18),
            MemberSummary("m3", "SHCBA-11029", "Fatima Ali", standingYears = 12),
            MemberSummary("m4", "SHCBA-08741", "Hassan Raza", standingYears = 21),
            MemberSummary("m5", "SHCBA-10452", "Zara Malik", standingYears = 15),
        )
        return Result.success(
            members.filter { member ->
                (minimumStandingYears == null || (member.standingYears ?: 0) >= minimumStandingYears) &&
                    (query.isBlank() || member.name.contains(query, ignoreCase = true) || member.membershipNumber.contains(query, ignoreCase = true))
            },
        )
    }

    /**
     * Only the first entry passes the trailing true flag. The other two take the constructor's
     * default for that argument.
     */
    override suspend fun announcements(): Result<List<Announcement>> = Result.success(
        listOf(
            Announcement("a1", "Annual membership fee", "Annual membership fee notices and payment dates will appear here once the portal is live.", "15 Jan 2026", true),
            Announcement("a2", "Member services", "Digital membership cards, certificates and approved member search are available from the app shell.", "10 Jan 2026"),
            Announcement("a3", "Continuing legal education", "Upcoming professional-development notices will be published through the SHCBA portal.", "5 Jan 2026"),
        ),
    )

    /**
     * The records are not in year order: 2025, then 2024, then the due 2026 record, which has no
     * paid date or reference. Screens that need a timeline must sort them.
     */
    override suspend fun paymentHistory(): Result<List<PaymentRecord>> = Result.success(
        listOf(
            PaymentRecord("p2025", 2025, 3000, "PAID", "15 Jan 2025", "PAY-2025-1221"),
            PaymentRecord("p2024", 2024, 3000, "PAID", "18 Jan 2024", "PAY-2024-1098"),
            PaymentRecord("p2026", 2026, 3000, "DUE"),
        ),
    )

    /**
     * A fixed list ordered newest first. The login arguments of earlier calls are not recorded
     * here.
     */
    override suspend fun loginHistory(): Result<List<LoginHistoryEntry>> = Result.success(
        listOf(
            LoginHistoryEntry("l1", "13 Aug 2026, 8:30 PM", "Android device", "Karachi"),
            LoginHistoryEntry("l2", "11 Aug 2026, 10:12 AM", "Android device", "Karachi"),
            LoginHistoryEntry("l3", "02 Aug 2026, 6:45 PM", "Android device", "Hyderabad"),
        ),
    )

    /**
     * Always the same single record. Certificates from uploadCertificate are never added, so the
     * list stays unchanged after an upload.
     */
    override suspend fun certificates(): Result<List<CertificateRecord>> =
        Result.success(listOf(CertificateRecord("c1", "LLB Degree", "llb_degree.pdf", "15 Jan 2026")))

    /**
     * The file's name is taken without reading its content, and the ID is a new random UUID. The
     * date is today's in the default time zone, formatted with Locale.US so its digits do not
     * depend on the device locale.
     */
    override suspend fun uploadCertificate(title: String, file: File): Result<CertificateRecord> =
        Result.success(CertificateRecord(UUID.randomUUID().toString(), title, file.name, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())))

    /**
     * The current password is not checked, and the new one is not stored.
     */
    override suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> {
        delay(300)
        return Result.success(Unit)
    }
    /**
     * year is inserted into the checkout link unchecked, so any integer, even zero or a negative
     * one, yields a link.
     */
    override suspend fun startAnnualFeePayment(year: Int): Result<String> =
        Result.success("https://portal.example/member/payments/$year/checkout")
}

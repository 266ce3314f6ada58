/*
 * Holds the state of every screen in one ShcbaAppState StateFlow and moves the user between
 * routes: splash, version gate, login, legacy activation, identity verification, the multi-step
 * registration form, submission status, password recovery and the member area. Each public action
 * either updates the state directly or launches a coroutine in viewModelScope. That coroutine
 * calls PortalRepository and folds the Result into the state as data, a message or an error.
 * Registration progress is kept in three places: a draft file with secrets stripped, a receipt
 * file once submitted, and attempt updates queued in SharedPreferences until the portal accepts
 * them. Most entry points first pass refreshAppVersionGate, which can force the UPDATE_REQUIRED
 * route.
 */
package pk.brinozo.app

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pk.brinozo.BuildConfig
import pk.brinozo.VerificationViewModel
import pk.brinozo.model.GeographyCatalog
import pk.brinozo.model.MemberProfileUpdateSubmission
import pk.brinozo.model.MemberSummary
import pk.brinozo.model.NadraStatus
import pk.brinozo.model.RegistrationAttemptUpdate
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.model.RegistrationReceipt
import pk.brinozo.model.RegistrationSubmission
import pk.brinozo.model.VerificationState
import pk.brinozo.portal.PortalRepository
import pk.brinozo.portal.PortalRepositoryFactory

/**
 * Order of the form steps. validateWholeRegistration walks this list and returns the first step
 * that fails, so this order decides which message the user sees first. nextRegistrationStep and
 * previousRegistrationStep spell out the same sequence separately.
 */
private val REGISTRATION_STEPS = listOf(
    RegistrationStep.PERSONAL,
    RegistrationStep.CONTACT,
    RegistrationStep.PROFESSIONAL,
    RegistrationStep.SPONSORS,
    RegistrationStep.SECURITY,
    RegistrationStep.BIOMETRIC,
)

/**
 * Minimum password length for the registration SECURITY step and for legacy activation. The
 * user-facing messages write the number 8 as plain text, so they do not follow a change to this
 * constant.
 */
internal const val PASSWORD_MIN_LENGTH = 8

class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Attempt id whose face matching ran out of tries. It is held only in memory. When
     * verification returns to CONSENT under the same id, noteVerificationProgress swaps in a fresh
     * id and sets this back to null.
     */
    private var failedAttemptAwaitingRestart: String? = null
    internal val repository: PortalRepository = PortalRepositoryFactory.create(application)
    /**
     * One serializer for the draft, the receipt, the geography cache and the queued attempt
     * updates. On decode, keys that the model does not know are skipped. On encode, default values
     * are written out and null properties are left out instead of written as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    /**
     * Written by persistSafeDraft on every draft change, read once in init, and deleted after a
     * successful submission.
     */
    private val stateFile = File(application.filesDir, "pending_registration_draft.json")
    /**
     * Keeps the receipt of a submitted registration so the SUBMITTED screen and status polling
     * survive a restart. It is deleted by a new registration, a successful login, a DELETED
     * status, and dismissal of a final outcome.
     */
    internal val pendingReceiptFile = File(application.filesDir, "pending_registration_receipt.json")
    /**
     * Holds the last non-empty geography catalog from the portal. It fills the state at startup
     * before loadGeography returns.
     */
    private val geographyFile = File(application.filesDir, "registration_geography.json")
    /**
     * Stores the device install id and one queued attempt update per attempt id, under keys
     * prefixed pending_attempt_.
     */
    private val attemptPrefs = application.getSharedPreferences("registration_attempts", Context.MODE_PRIVATE)
    private val loginPrefs = application.getSharedPreferences("member_login", Context.MODE_PRIVATE)
    /**
     * Generated once and stored on first use. Every attempt update from this install then carries
     * the same id until the app data is cleared.
     */
    private val deviceInstallId = attemptPrefs.getString("device_install_id", null) ?: UUID.randomUUID().toString().also {
        attemptPrefs.edit().putString("device_install_id", it).apply()
    }
    /**
     * Starts with the membership number saved by a login with rememberMe, or an empty string when
     * none is stored.
     */
    internal val _state = MutableStateFlow(ShcbaAppState(rememberedMembershipNumber = loginPrefs.getString("remembered_membership", "").orEmpty()))
    val state: StateFlow<ShcbaAppState> = _state.asStateFlow()

    /**
     * Runs after all the property initializers above and depends on them. The receipt is restored
     * first so finishSplash can see it. The synchronous restores fill the state before the portal
     * config and geography loads are launched.
     */
    init {
        restorePendingRegistrationReceipt()
        restoreSafeDraft(); restoreGeographyCache(); flushPendingAttemptUpdates(); loadPortalConfig(); loadGeography()
    }

    /**
     * Picks the first route after the splash from the state filled in by init and by any version
     * check that has already finished. Example: appUpdateRequired true with a stored receipt gives
     * UPDATE_REQUIRED and skips the status refresh. No update needed with a receipt gives
     * SUBMITTED and then polls the status. Neither gives WELCOME.
     */
    fun finishSplash() {
        val currentState = _state.value
        val hasReceipt = currentState.registrationReceipt != null
        val nextRoute = when {
            currentState.appUpdateRequired -> AppRoute.UPDATE_REQUIRED
            hasReceipt -> AppRoute.SUBMITTED
            else -> AppRoute.WELCOME
        }
        _state.update { it.copy(route = nextRoute) }
        if (hasReceipt && !currentState.appUpdateRequired) refreshRegistrationStatus()
    }
    /**
     * If the gate fails, the route stays as the gate left it: UPDATE_REQUIRED, or unchanged with
     * an error. Only a passing gate opens LOGIN and loads a LOGIN challenge.
     */
    fun openLogin() = viewModelScope.launch {
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        _state.update { it.copy(route = AppRoute.LOGIN, message = null) }
        refreshCaptcha("LOGIN")
    }
    /**
     * After a passing gate, portalConfig holds the config that the gate call just stored, so the
     * identityVerificationEnabled flag is current. Any earlier verification result is cleared
     * before a VERIFY challenge is loaded.
     */
    fun openIdentifyMe() = viewModelScope.launch {
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        if (!_state.value.portalConfig.identityVerificationEnabled) {
            _state.update { it.copy(message = "Identity reconfirmation is temporarily unavailable.") }
            return@launch
        }
        _state.update { it.copy(route = AppRoute.IDENTIFY_ME, identityVerificationResult = null, message = null) }
        refreshCaptcha("VERIFY")
    }
    fun clearIdentityVerification() {
        _state.update { it.copy(identityVerificationResult = null, message = null) }
    }
    fun verifyIdentity(identityNumber: String, selfiePath: String, captchaAnswer: String) = viewModelScope.launch {
        runVerifyIdentity(selfiePath, identityNumber, captchaAnswer)
    }
    fun openForgotPassword() { _state.update { it.copy(route = AppRoute.PASSWORD_RECOVERY, passwordRecoveryResult = null, message = null) } }
    fun openRegistrationLookup() { _state.update { it.copy(route = AppRoute.REGISTRATION_LOOKUP, message = null) } }
    /**
     * An abandonment is reported only when leaving from IDENTITY_VERIFICATION or REGISTRATION.
     * From any other route this just clears the verification result and the message.
     */
    fun openWelcome() {
        val route = _state.value.route
        if (route == AppRoute.IDENTITY_VERIFICATION || route == AppRoute.REGISTRATION) {
            // Leaving mid-registration abandons the attempt and drops its id
            trackAttempt("EXITED_BEFORE_COMPLETION", "ABANDONED")
            _state.update { it.copy(route = AppRoute.WELCOME, draft = it.draft.copy(registrationAttemptId = ""), message = null) }
        } else {
            _state.update { it.copy(route = AppRoute.WELCOME, identityVerificationResult = null, message = null) }
        }
    }
    /**
     * After the gate passes, any stored receipt is discarded from both the file and the state. A
     * draft restored from disk keeps its attempt id, so a restart continues the same attempt. Only
     * a blank id gets a new UUID.
     */
    fun beginRegistration() = viewModelScope.launch {
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        if (_state.value.registrationReceipt != null) {
            pendingReceiptFile.delete()
            _state.update { it.copy(registrationReceipt = null, registrationStatus = null) }
        }
        val current = _state.value.draft
        val attemptId = current.registrationAttemptId.ifBlank { UUID.randomUUID().toString() }
        val draft = current.copy(
            registrationAttemptId = attemptId
        )
        _state.update { it.copy(route = AppRoute.IDENTITY_VERIFICATION, draft = draft, message = null) }
        // The state update comes first because trackAttempt reads the attempt id from the current
        // state.
        persistSafeDraft(draft); trackAttempt("STARTED")
    }

    fun verificationCompleted(verification: VerificationState) {
        // Returns with no change when the verification carries no extracted document data.
        val extracted = verification.document?.data ?: return
        val current = _state.value.draft
        // Save the portrait taken from the document photo to the cache directory.
        val documentPortraitPath = verification.idPortraitPreview?.let { portrait ->
            runCatching {
                // Writes a JPEG at quality 92 under a random name. Any failure while writing gives
                // null, and the draft then keeps its previous portrait path.
                File(getApplication<Application>().cacheDir, "document-portrait-${UUID.randomUUID()}.jpg").also { file ->
                    file.outputStream().use { output -> portrait.compress(Bitmap.CompressFormat.JPEG, 92, output) }
                }.absolutePath
            }.getOrNull()
        }
        // Overwrites every identity field from the document, replacing values entered earlier.
        // Missing extracted strings become empty. Country of stay falls back to the draft's
        // current value and then to Pakistan. Example: both blank gives Pakistan; a blank
        // extracted value keeps a country already in the draft.
        val updatedDraft = current.copy(
            applicantName = extracted.name.orEmpty(),
            fatherOrHusbandName = extracted.fatherOrHusbandName.orEmpty(),
            dateOfBirth = extracted.dateOfBirth.orEmpty(),
            enteredIdentityNumber = verification.enteredIdentityNumber,
            identityNumber = extracted.cnicNumber.orEmpty(),
            documentType = extracted.documentType,
            gender = extracted.gender.orEmpty(),
            scannedGender = extracted.gender.orEmpty(),
            countryOfStay = extracted.countryOfStay.orEmpty().ifBlank { current.countryOfStay.ifBlank { "Pakistan" } },
            residenceAddress = extracted.presentAddress.orEmpty(),
            permanentAddress = extracted.permanentAddress.orEmpty(),
            nadraVerified = verification.nadraStatus == NadraStatus.VERIFIED,
            faceMatched = verification.faceMatch?.matched == true,
            livenessPassed = verification.livenessPassed,
            frontImagePath = verification.frontPath,
            backImagePath = verification.backPath,
            selfieImagePath = verification.selfiePath,
            documentPortraitPath = documentPortraitPath ?: current.documentPortraitPath,
            faceSimilarity = verification.faceMatch?.similarity,
            faceThreshold = verification.faceMatch?.threshold,
        )
        _state.update {
            it.copy(
                route = AppRoute.REGISTRATION,
                registrationStep = RegistrationStep.PERSONAL,
                draft = updatedDraft,
                error = null,
            )
        }
        // The saved copy has faceMatched and livenessPassed reset by persistSafeDraft. Only the
        // in-memory draft keeps the verified flags.
        persistSafeDraft(updatedDraft)
        // Tracked after the state update so the report carries step PERSONAL on route
        // REGISTRATION.
        trackAttempt("FORM_PERSONAL")
    }

    /**
     * Ignores progress reported on any route other than IDENTITY_VERIFICATION. Three cases are
     * checked in order: face matching exhausted, a restart at CONSENT after that, and ordinary
     * progress reported as VERIFY_ plus the step name, such as VERIFY_CONSENT.
     */
    fun noteVerificationProgress(verification: VerificationState) {
        if (_state.value.route != AppRoute.IDENTITY_VERIFICATION) return
        val attemptId = _state.value.draft.registrationAttemptId

        // Exhaustion needs all three conditions: the RESULT step, an explicit non-match (a null
        // faceMatch does not count), and at least MAX_FACE_MATCH_ATTEMPTS tries. The fallback
        // error text names three attempts on its own, apart from that constant.
        if (
            verification.step == VerificationState.Step.RESULT &&
            verification.faceMatch?.matched == false &&
            verification.faceMatchAttempts >= VerificationViewModel.MAX_FACE_MATCH_ATTEMPTS
        ) {
            // Remembers which attempt failed, so a later CONSENT step under the same id starts a
            // new attempt instead of continuing the failed one.
            failedAttemptAwaitingRestart = attemptId
            trackAttempt(
                stage = "VERIFY_FACE_MATCH_EXHAUSTED",
                status = "FAILED",
                lastError = verification.error
                    ?: "Three face-match attempts were used without a successful match.",
                verification = verification,
            )
            return
        }

        // Once verification restarts after a failed face match, a new attempt id is issued.
        if (
            verification.step == VerificationState.Step.CONSENT &&
            failedAttemptAwaitingRestart == attemptId
        ) {
            // Queued updates are keyed by attempt id, so the failed attempt keeps its own queued
            // record under the old id.
            val newAttemptId = UUID.randomUUID().toString()
            val restartedDraft = _state.value.draft.copy(
                registrationAttemptId = newAttemptId,
            )
            failedAttemptAwaitingRestart = null
            _state.update { it.copy(draft = restartedDraft) }
            persistSafeDraft(restartedDraft)
            trackAttempt("STARTED_AFTER_FAILED_FACE_MATCH")
            return
        }

        trackAttempt(
            stage = "VERIFY_${verification.step.name}",
            status = "IN_PROGRESS",
            lastError = verification.error,
            verification = verification,
        )
    }

    /**
     * Applies transform to the draft as it is when this call starts, then stores and persists the
     * result. Any message or error on screen is cleared on every edit.
     */
    fun updateDraft(transform: (RegistrationDraft) -> RegistrationDraft) {
        val draft = transform(_state.value.draft)
        _state.update { it.copy(draft = draft, message = null, error = null) }
        // Every edit rewrites the draft file, with secrets removed by persistSafeDraft.
        persistSafeDraft(draft)
    }

    /**
     * Moves on only when the current step passes validateStep. Otherwise the bullet list goes to
     * error, and a FORM_<step>_VALIDATION stage is reported with status IN_PROGRESS.
     */
    fun nextRegistrationStep() {
        val current = _state.value
        val error = validateStep(current.registrationStep, current.draft)
        if (error != null) {
            trackAttempt(
                stage = "FORM_${current.registrationStep.name}_VALIDATION",
                lastError = error,
            )
            _state.update { it.copy(error = error) }
            return
        }
        val next = when (current.registrationStep) {
            RegistrationStep.PERSONAL -> RegistrationStep.CONTACT
            RegistrationStep.CONTACT -> RegistrationStep.PROFESSIONAL
            RegistrationStep.PROFESSIONAL -> RegistrationStep.SPONSORS
            RegistrationStep.SPONSORS -> RegistrationStep.SECURITY
            // SECURITY stays put when NADRA is disabled, and BIOMETRIC never advances. Staying put
            // still reports FORM_ plus the same step name again.
            RegistrationStep.SECURITY -> if (current.portalConfig.nadraEnabled) RegistrationStep.BIOMETRIC else RegistrationStep.SECURITY
            RegistrationStep.BIOMETRIC -> RegistrationStep.BIOMETRIC
        }
        _state.update { it.copy(registrationStep = next, error = null) }
        trackAttempt("FORM_${next.name}")
    }

    /**
     * Going back from PERSONAL leaves the form through openWelcome. Because the route is still
     * REGISTRATION, that reports the attempt as abandoned and clears its id.
     */
    fun previousRegistrationStep() {
        val previous = when (_state.value.registrationStep) {
            RegistrationStep.PERSONAL -> null
            RegistrationStep.CONTACT -> RegistrationStep.PERSONAL
            RegistrationStep.PROFESSIONAL -> RegistrationStep.CONTACT
            RegistrationStep.SPONSORS -> RegistrationStep.PROFESSIONAL
            RegistrationStep.SECURITY -> RegistrationStep.SPONSORS
            RegistrationStep.BIOMETRIC -> RegistrationStep.SECURITY
        }
        if (previous == null) openWelcome() else _state.update { it.copy(registrationStep = previous, error = null) }
    }

    /**
     * Returns the Job, so a caller can cancel a search still in flight or wait for it.
     */
    fun searchSponsors(query: String): Job = viewModelScope.launch {
        runSearchSponsors(query)
    }

    /**
     * A null member clears both the proposer id and name. After the draft update, the shared
     * sponsorSearchResults list is emptied.
     */
    fun selectProposer(member: MemberSummary?) = updateDraft {
        it.copy(
            proposerMemberId = member?.memberId,
            proposerName = member?.name.orEmpty(),
        )
    }.also { _state.update { state -> state.copy(sponsorSearchResults = emptyList()) } }

    /**
     * Same handling as selectProposer, for the seconder. Both share one result list, which is
     * emptied either way.
     */
    fun selectSeconder(member: MemberSummary?) = updateDraft {
        it.copy(seconderMemberId = member?.memberId, seconderName = member?.name.orEmpty())
    }.also { _state.update { state -> state.copy(sponsorSearchResults = emptyList()) } }

    /**
     * Holds the two index-finger paths, each of which can be null. clearBiometricCapture and a
     * successful submission delete the files behind the non-null ones.
     */
    private fun biometricPaths(d: RegistrationDraft): List<String?> = listOf(
        d.rightIndexImagePath,
        d.leftIndexImagePath,
    )

    /**
     * Finger names are compared after uppercasing, so right_index and RIGHT_INDEX match. A new
     * capture deletes that finger's earlier file unless the path is the same. Deletion errors are
     * ignored.
     */
    fun setFingerCapture(finger: String, path: String, quality: Double) {
        val previous = when (finger.uppercase()) {
            "RIGHT_INDEX" -> _state.value.draft.rightIndexImagePath
            "LEFT_INDEX" -> _state.value.draft.leftIndexImagePath
            else -> null
        }
        if (!previous.isNullOrBlank() && previous != path) {
            runCatching { File(previous).delete() }
        }

        updateDraft { d ->
            val updated = when (finger.uppercase()) {
                "RIGHT_INDEX" -> d.copy(
                    rightIndexImagePath = path,
                    rightIndexQuality = quality,
                )
                "LEFT_INDEX" -> d.copy(
                    leftIndexImagePath = path,
                    leftIndexQuality = quality,
                )
                else -> d
            }
            // Every capture, even for an unrecognised finger name, sets the capture method. A
            // finger name other than RIGHT_INDEX or LEFT_INDEX changes no image path or quality.
            updated.copy(
                biometricCaptureMethod = "CAMERA_BILATERAL_INDEX",
            )
        }

        // The stage uses the uppercased name, for example FORM_BIOMETRIC_LEFT_INDEX_CAPTURED. An
        // unrecognised finger name is reported the same way.
        trackAttempt("FORM_BIOMETRIC_${finger.uppercase()}_CAPTURED")
    }

    /**
     * Files are deleted before the draft update, with paths read from the current draft.
     */
    fun clearBiometricCapture() {
        val current = _state.value.draft
        // Deletes files only for the index finger paths listed in biometricPaths. The thumb path is
        // only nulled in the draft.
        biometricPaths(current).filterNotNull().forEach { path ->
            runCatching { File(path).delete() }
        }
        updateDraft { draft ->
            draft.copy(
                rightIndexImagePath = null,
                rightIndexQuality = null,
                leftIndexImagePath = null,
                leftIndexQuality = null,
                rightThumbImagePath = null,
                rightThumbQuality = null,
                biometricCaptureMethod = "",
            )
        }
        trackAttempt("FORM_BIOMETRIC_RESET")
    }

    // Checks the app version and the whole form, runs the duplicate-registration precheck,
    // submits the registration with its images and clears the local files on success.
    fun submitRegistration(): Job = viewModelScope.launch {
        // After the gate, validateWholeRegistration rechecks every step. A draft changed or
        // restored after its steps were passed is caught here.
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        val d = _state.value.draft
        val wholeError = validateWholeRegistration(d)
        if (wholeError != null) {
            trackAttempt("FORM_BIOMETRIC_VALIDATION", lastError = wholeError)
            _state.update { it.copy(error = wholeError) }
            return@launch
        }
        // Built before any network call. Optional text fields are trimmed and sent as null when
        // blank. Required fields are sent trimmed even if empty. The password goes unchanged. The
        // CAPTCHA token is used only if the current challenge was issued for REGISTRATION;
        // otherwise an empty token goes with the answer. The biometric method sent is
        // NADRA_PROVIDER for a NADRA-verified draft and empty otherwise, apart from the camera
        // method stored in the draft.
        val request = RegistrationSubmission(
            registrationAttemptId = d.registrationAttemptId.takeIf { it.isNotBlank() },
            enteredIdentityNumber = d.enteredIdentityNumber.trim(),
            captchaToken = _state.value.captchaChallenge?.takeIf { it.purpose == "REGISTRATION" }?.token.orEmpty(),
            captchaAnswer = d.captchaAnswer.trim(),
            applicantName = d.applicantName.trim(),
            fatherOrHusbandName = d.fatherOrHusbandName.trim(),
            dateOfBirth = d.dateOfBirth.trim(),
            identityNumber = d.identityNumber.trim(),
            documentType = d.documentType,
            gender = d.gender.trim(),
            countryOfStay = d.countryOfStay.trim().ifBlank { null },
            bloodGroup = d.bloodGroup,
            officeAddress = d.officeAddress.trim(),
            cellNumber1 = d.cellNumber1.trim(),
            cellNumber2 = d.cellNumber2.trim().ifBlank { null },
            emailAddress = d.emailAddress.trim(),
            residenceAddress = d.residenceAddress.trim(),
            permanentAddress = d.permanentAddress.trim().ifBlank { null },
            residenceNumber = d.residenceNumber.trim(),
            city = d.city.trim(),
            division = d.division.trim(),
            district = d.district.trim(),
            subDistrict = d.subDistrict.trim(),
            sindhBarCouncilLedgerNumber = d.sindhBarCouncilLedgerNumber.trim(),
            barAssociationMembershipNumber = d.barAssociationMembershipNumber.trim(),
            lowerCourtEnrolmentDate = d.lowerCourtEnrolmentDate.trim(),
            highCourtEnrolmentDate = d.highCourtEnrolmentDate.trim(),
            proposerMemberId = d.proposerMemberId,
            proposerName = d.proposerName.trim().ifBlank { null },
            seconderMemberId = d.seconderMemberId,
            seconderName = d.seconderName.trim().ifBlank { null },
            password = d.password,
            nadraVerified = d.nadraVerified,
            faceMatched = d.faceMatched,
            livenessPassed = d.livenessPassed,
            biometricCaptureMethod = if (d.nadraVerified) "NADRA_PROVIDER" else "",
            mobileFaceSimilarity = d.faceSimilarity,
            mobileFaceThreshold = d.faceThreshold,
            clientVersion = BuildConfig.VERSION_NAME
        )
        // busy stays true through the precheck and the submission. Every exit below sets it back
        // to false.
        _state.update { it.copy(busy = true, error = null) }
        trackAttempt("REGISTRATION_PRECHECK")
        // Checks by identity number and bar association membership number. A failed call stops
        // with the throwable's message. A refusal uses the portal's message, or the fallback when
        // it is blank, and reports the attempt as FAILED.
        val precheck = repository.precheckRegistration(d.identityNumber, d.barAssociationMembershipNumber)
            .getOrElse { throwable ->
                val message = throwable.message ?: "Could not check for an existing registration."
                trackAttempt("REGISTRATION_PRECHECK_FAILED", lastError = message)
                _state.update { it.copy(busy = false, error = message) }
                return@launch
            }
        if (!precheck.canRegister) {
            val message = precheck.message.ifBlank { "This person already has a registration record and cannot register again." }
            trackAttempt("DUPLICATE_REGISTRATION_BLOCKED", "FAILED", message)
            _state.update { it.copy(busy = false, error = message) }
            return@launch
        }
        trackAttempt("SUBMITTING")
        // Sends the request together with the front, back and selfie image files, and the document
        // portrait when one exists.
        repository.submitRegistration(
            submission = request,
            frontImage = File(d.frontImagePath.orEmpty()),
            backImage = File(d.backImagePath.orEmpty()),
            selfieImage = File(d.selfieImagePath.orEmpty()),
            documentPortrait = d.documentPortraitPath?.let { File(it) },
            leftIndexImage = null,
            rightIndexImage = null
        ).onSuccess { receipt ->
            persistPendingRegistrationReceipt(receipt)
            // On success the receipt file is written first. Next, COMPLETED is reported while the
            // attempt id is still in the state. Only then are the draft file and the local selfie,
            // portrait and finger images deleted. The state update clears the attempt id and
            // password but keeps the rest of the draft in memory.
            trackAttempt("COMPLETED", "COMPLETED")
            stateFile.delete()
            d.selfieImagePath?.let { runCatching { File(it).delete() } }
            d.documentPortraitPath?.let { runCatching { File(it).delete() } }
            biometricPaths(d).filterNotNull().forEach { runCatching { File(it).delete() } }
            _state.update {
                it.copy(
                    route = AppRoute.SUBMITTED,
                    draft = it.draft.copy(registrationAttemptId = "", password = ""),
                    registrationReceipt = receipt,
                    captchaChallenge = null,
                    busy = false
                )
            }
        }.onFailure { throwable ->
            val message = throwable.message ?: "Could not submit registration"
            // A failed submission keeps the draft, the attempt id and the route. The stage is
            // reported as IN_PROGRESS, not FAILED.
            trackAttempt("SUBMISSION_FAILED", "IN_PROGRESS", message)
            _state.update { it.copy(busy = false, error = message) }
        }
    }

    /**
     * The purpose is sent as given and stored uppercased in captchaPurpose. A failure sets error
     * and leaves any earlier challenge in place.
     */
    fun refreshCaptcha(purpose: String): Job {
        return viewModelScope.launch {
            repository.captcha(purpose)
                .onSuccess { challenge ->
                    _state.update {
                        it.copy(
                            captchaChallenge = challenge,
                            captchaPurpose = purpose.uppercase()
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message ?: "Could not load CAPTCHA") }
                }
        }
    }

    /**
     * Checks run in order: version gate, blank fields, then the CAPTCHA, which is required only
     * when the portal config enables it. With CAPTCHA disabled and no challenge loaded, an empty
     * token is sent.
     */
    fun login(loginId: String, password: String, rememberMe: Boolean, captchaAnswer: String): Job {
        return viewModelScope.launch {
            if (!refreshAppVersionGate(showFailure = true)) return@launch
            if (loginId.isBlank() || password.isBlank()) {
                _state.update { it.copy(error = "Enter your mobile/membership number and password.") }
                return@launch
            }
            val challenge = _state.value.captchaChallenge
            if (_state.value.portalConfig.captchaEnabled && (challenge == null || captchaAnswer.isBlank())) {
                _state.update { it.copy(error = "Complete the CAPTCHA.") }
                return@launch
            }
            _state.update { it.copy(busy = true, error = null) }
            repository.login(
                loginId = loginId.trim(),
                password = password,
                captchaToken = challenge?.token.orEmpty(),
                captchaAnswer = captchaAnswer
            )
                .onSuccess { session ->
                    pendingReceiptFile.delete()
                    // The inner apply is Kotlin's scope function, which edits the Editor. The
                    // outer apply() is SharedPreferences.Editor.apply, which writes
                    // asynchronously. With rememberMe off, any stored number is removed. The
                    // receipt file deleted just above is gone, but registrationReceipt in the
                    // state is left as it is.
                    loginPrefs.edit()
                        .apply {
                            if (rememberMe) putString("remembered_membership", loginId.trim())
                            else remove("remembered_membership")
                        }
                        .apply()
                    _state.update {
                        // The new session replaces the earlier member's; refreshMemberData, called
                        // below, reloads the member lists.
                        it.copy(
                            route = AppRoute.MEMBER_HOME,
                            memberSection = MemberSection.HOME,
                            session = session,
                            rememberedMembershipNumber = if (rememberMe) {
                                loginId.trim()
                            } else {
                                ""
                            },
                            busy = false
                        )
                    }
                    refreshMemberData()
                }
                .onFailure { error ->
                    _state.update { it.copy(busy = false, error = error.message ?: "Login failed") }
                    // Replaces the challenge with a new LOGIN one if that request succeeds. If it
                    // fails, the old challenge stays.
                    refreshCaptcha("LOGIN")
                }
        }
    }

    /**
     * Legacy activation takes three calls. startLegacyActivation stores a challenge id,
     * verifyLegacyOtp adds an activation token, and completeLegacyActivation needs both. Opening
     * the route clears both, so the flow starts again from the first call.
     */
    fun openLegacyActivation() {
        _state.update {
            it.copy(
                route = AppRoute.LEGACY_ACTIVATION,
                legacyActivationChallengeId = null,
                legacyActivationToken = null,
                message = null,
                error = null
            )
        }
        refreshCaptcha("ACTIVATION")
    }

    /**
     * Sends the mobile number as given, untrimmed, with the current challenge's token or an empty
     * one. On failure a fresh ACTIVATION challenge is requested.
     */
    fun startLegacyActivation(mobile: String, captchaAnswer: String): Job {
        return viewModelScope.launch {
            val challenge = _state.value.captchaChallenge
            _state.update { it.copy(busy = true, message = null, error = null) }
            repository.startLegacyActivation(
                mobileNumber = mobile,
                captchaToken = challenge?.token.orEmpty(),
                captchaAnswer = captchaAnswer
            )
                .onSuccess { result ->
                    _state.update {
                        it.copy(
                            legacyActivationChallengeId = result.challengeId,
                            busy = false,
                            message = result.message
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(busy = false, error = error.message ?: "Could not start activation") }
                    refreshCaptcha("ACTIVATION")
                }
        }
    }

    fun verifyLegacyOtp(otp: String): Job {
        return viewModelScope.launch {
            // Without a challenge id from startLegacyActivation this returns quietly, leaving busy
            // and error untouched.
            val challengeId = _state.value.legacyActivationChallengeId ?: return@launch
            _state.update { it.copy(busy = true, error = null) }
            repository.verifyLegacyActivation(challengeId, otp)
                .onSuccess { result ->
                    _state.update {
                        it.copy(
                            legacyActivationToken = result.activationToken,
                            legacyActivationMembershipNumber = result.membershipNumber,
                            busy = false,
                            message = result.message
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(busy = false, error = error.message ?: "Activation code could not be verified")
                    }
                }
        }
    }

    fun completeLegacyActivation(password: String, confirm: String) = viewModelScope.launch {
        // Returns silently unless both earlier activation calls succeeded.
        val challengeId = _state.value.legacyActivationChallengeId ?: return@launch
        val token = _state.value.legacyActivationToken ?: return@launch
        // The password needs at least PASSWORD_MIN_LENGTH characters, at least one letter and one
        // digit, and an exact match. Example: abcdefg1 passes, abcdefgh fails for lack of a digit,
        // and 1234567 fails on length.
        if (password.length < PASSWORD_MIN_LENGTH || password != confirm || !password.any { it.isLetter() } || !password.any { it.isDigit() }) {
            _state.update { it.copy(error = "Use at least 8 characters with a letter and number, and make both passwords match.") }
            return@launch
        }
        _state.update { it.copy(busy = true, error = null) }
        // On success both activation values are cleared, the route moves to LOGIN with the
        // portal's message, and a LOGIN challenge is loaded.
        repository.completeLegacyActivation(challengeId, token, password)
            .onSuccess { done -> _state.update { it.copy(route = AppRoute.LOGIN, legacyActivationChallengeId = null, legacyActivationToken = null, busy = false, message = done.message) }; refreshCaptcha("LOGIN") }
            .onFailure { err -> _state.update { it.copy(busy = false, error = err.message ?: "Could not complete activation") } }
    }

    fun openProfileUpdate() { _state.update { it.copy(route = AppRoute.PROFILE_UPDATE, error = null, message = null) } }
    fun returnToMemberHome() { _state.update { it.copy(route = AppRoute.MEMBER_HOME, error = null) } }

    fun submitProfileUpdate(update: MemberProfileUpdateSubmission) = viewModelScope.launch {
        runSubmitProfileUpdate(update)
    }

    fun requestPasswordRecovery(membershipNumber: String, channel: String) = viewModelScope.launch {
        runRequestPasswordRecovery(membershipNumber, channel)
    }

    fun submitPasswordRecoveryFace(path: String) = viewModelScope.launch {
        // Needs a recovery id and an access token in passwordRecoveryResult. If either is missing,
        // the call does nothing.
        val recovery = _state.value.passwordRecoveryResult ?: return@launch
        val id = recovery.recoveryId ?: return@launch
        val token = recovery.accessToken ?: return@launch
        _state.update { it.copy(busy = true, error = null) }
        repository.submitPasswordRecoveryFace(id, token, File(path))
            .onSuccess { status ->
                runCatching { File(path).delete() }
                _state.update { it.copy(busy = false, passwordRecoveryStatus = status, route = AppRoute.PASSWORD_RECOVERY_FACE_WAITING, message = status.message) }
            }
            .onFailure { err -> _state.update { it.copy(busy = false, error = err.message ?: "Could not submit face recovery") } }
    }

    fun refreshPasswordRecoveryStatus() = viewModelScope.launch {
        val recovery = _state.value.passwordRecoveryResult ?: return@launch
        val id = recovery.recoveryId ?: return@launch
        val token = recovery.accessToken ?: return@launch
        repository.passwordRecoveryStatus(id, token)
            .onSuccess { status -> _state.update { it.copy(passwordRecoveryStatus = status, route = if (status.status == "FACE_APPROVED") AppRoute.PASSWORD_RECOVERY_SET_PASSWORD else it.route, message = status.message) } }
            .onFailure { err -> _state.update { it.copy(error = err.message ?: "Could not refresh recovery status") } }
    }

    fun completeFacePasswordRecovery(newPassword: String, confirmPassword: String) = viewModelScope.launch {
        runCompleteFacePasswordRecovery(newPassword, confirmPassword)
    }

    /**
     * A receipt without a status token is looked up by application id alone. Otherwise the id and
     * token are sent together.
     */
    fun refreshRegistrationStatus() = viewModelScope.launch {
        val receipt = _state.value.registrationReceipt ?: return@launch
        val status = if (receipt.statusToken.isBlank()) {
            repository.lookupRegistrationStatus(receipt.applicationId)
        } else {
            repository.registrationStatus(receipt.applicationId, receipt.statusToken)
        }
        status.onSuccess { result ->
            if (result.status == "DELETED") {
                pendingReceiptFile.delete()
                _state.update {
                    it.copy(
                        registrationReceipt = null,
                        registrationStatus = null,
                        route = AppRoute.WELCOME,
                        message = result.message.ifBlank {
                            "This registration is no longer active. You may begin a new registration."
                        },
                        error = null,
                    )
                }
            } else {
                _state.update { it.copy(registrationStatus = result, error = null) }
            }
        }.onFailure { error ->
            _state.update {
                // The receipt is kept on failure, so a later refresh can run again.
                it.copy(error = error.message
                    ?: "Could not refresh application status. We will try again automatically.")
            }
        }
    }

    fun lookupRegistrationStatus(query: String) = viewModelScope.launch {
        runLookupRegistrationStatus(query)
    }

    fun goHomeFromRegistrationStatus() = _state.update {
        it.copy(route = AppRoute.WELCOME, error = null)
    }

    /**
     * Does nothing unless the last fetched status is APPROVED. If it is, openLogin runs, version
     * gate included.
     */
    fun openLoginAfterApproval() {
        val status = _state.value.registrationStatus
        if (status?.status == "APPROVED") openLogin()
    }

    /**
     * Only REJECTED, CANCELLED and DELETED count as final here. For any other status, or none, the
     * receipt is kept.
     */
    fun dismissFinalRegistrationOutcome() {
        val status = _state.value.registrationStatus ?: return
        if (status.status !in setOf(
                "REJECTED",
                "CANCELLED",
                "DELETED",
            )) return
        pendingReceiptFile.delete()
        _state.update { it.copy(
            route = AppRoute.WELCOME,
            registrationReceipt = null,
            registrationStatus = null,
            message = null,
            error = null,
        ) }
    }

    @Suppress("unused")
    fun previewMemberDashboard() {
        // In non-debug builds this returns at once. In debug builds it calls login with rememberMe
        // off and an empty CAPTCHA answer.
        if (!BuildConfig.DEBUG) return
        login("YOUR_DEMO_LOGIN_ID", "YOUR_DEMO_PASSWORD", false, "")
    }

    /**
     * PAYMENTS, LOGIN_HISTORY, CERTIFICATES and ANNOUNCEMENTS reload their list each time they are
     * opened. Other sections use the data already in the state.
     */
    fun setMemberSection(section: MemberSection) {
        _state.update { it.copy(memberSection = section, message = null, error = null) }
        when (section) {
            MemberSection.PAYMENTS -> loadPayments()
            MemberSection.LOGIN_HISTORY -> loadLoginHistory()
            MemberSection.CERTIFICATES -> loadCertificates()
            MemberSection.ANNOUNCEMENTS -> loadAnnouncements()
            else -> Unit
        }
    }

    /**
     * Replaces the whole state with a new ShcbaAppState on route WELCOME. Session, lists, portal
     * config, geography and remembered number all return to their constructor defaults. loginPrefs
     * is not read again here.
     */
    fun logout() { _state.update { ShcbaAppState(route = AppRoute.WELCOME) } }

    fun searchMembers(query: String) = viewModelScope.launch {
        runSearchMembers(query)
    }

    fun addCertificate(uri: Uri, title: String) = viewModelScope.launch {
        val app = getApplication<Application>()
        // Takes the URI's last segment, keeps what follows its last slash, and cuts it to its
        // final 120 characters. Example: primary:Download/cert.pdf gives cert.pdf. Without a
        // segment, a timestamped .bin name is used.
        val displayName = uri.lastPathSegment?.substringAfterLast('/')?.takeLast(120)
            ?: "certificate_${System.currentTimeMillis()}.bin"
        // The copy goes under filesDir/pending_certificates with a millisecond prefix. Two picks
        // of the same file therefore get different names unless they happen in the same
        // millisecond.
        val target = File(File(app.filesDir, "pending_certificates"), "${System.currentTimeMillis()}_$displayName")
        val copied = runCatching {
            target.parentFile?.mkdirs()
            // A null stream throws through error() inside runCatching. The getOrElse branch turns
            // that into the state error before busy is ever set.
            app.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Could not open selected certificate")
            target
        }.getOrElse { error ->
            _state.update { it.copy(error = error.message ?: "Could not read certificate") }
            return@launch
        }
        _state.update { it.copy(busy = true, error = null) }
        // A blank title becomes Academic Certificate. Only a successful upload deletes the local
        // copy and puts the new certificate at the front of the list. On failure the copy remains
        // in pending_certificates.
        repository.uploadCertificate(title.ifBlank { "Academic Certificate" }, copied).onSuccess { certificate ->
            runCatching { copied.delete() }
            _state.update {
                it.copy(busy = false, message = "Certificate uploaded.", certificates = listOf(certificate) + it.certificates)
            }
        }.onFailure { error -> _state.update { it.copy(busy = false, error = error.message) } }
    }

    /**
     * Problems go to message, not error. A blank confirmation is caught by the match check, since
     * it cannot equal a non-blank new password.
     */
    fun changePassword(current: String, next: String, confirm: String) = viewModelScope.launch {
        if (current.isBlank() || next.isBlank()) {
            _state.update { it.copy(message = "Please fill in all password fields") }
            return@launch
        }
        if (next != confirm) {
            _state.update { it.copy(message = "New passwords do not match") }
            return@launch
        }
        // busy stays true until runChangePassword returns.
        _state.update { it.copy(busy = true, message = null) }
        // The length rule and the repository call follow in runChangePassword.
        runChangePassword(current, next, confirm)
        _state.update { it.copy(busy = false) }
    }

    /**
     * No version gate and no busy flag. A successful result is passed to onUrl. A failure sets
     * error to the throwable's message, which can be null.
     */
    fun startAnnualFeePayment(year: Int, onUrl: (String) -> Unit): Job = viewModelScope.launch {
        repository.startAnnualFeePayment(year)
            .onSuccess(onUrl)
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    fun clearNotice() {
        _state.update { it.copy(message = null, error = null) }
    }

    /**
     * Write failures are swallowed. The receipt then exists only in memory until the process ends.
     */
    private fun persistPendingRegistrationReceipt(receipt: RegistrationReceipt) {
        runCatching { pendingReceiptFile.writeText(json.encodeToString(receipt)) }
    }

    /**
     * Runs first in init, so finishSplash can pick SUBMITTED from the restored receipt.
     */
    private fun restorePendingRegistrationReceipt() {
        if (!pendingReceiptFile.exists()) return
        runCatching { json.decodeFromString<RegistrationReceipt>(pendingReceiptFile.readText()) }
            .onSuccess { receipt -> _state.update { it.copy(registrationReceipt = receipt) } }
            // An unreadable receipt file is discarded
            .onFailure { pendingReceiptFile.delete() }
    }

    /**
     * Builds one snapshot of the registration attempt from the current state and queues it. A
     * given verification fills in or overrides the document data. Does nothing while the draft has
     * no attempt id, as before beginRegistration or after a submission or abandonment.
     */
    private fun trackAttempt(
        stage: String,
        status: String = "IN_PROGRESS",
        lastError: String? = null,
        verification: VerificationState? = null
    ) {
        val snapshot = _state.value
        val attemptId = snapshot.draft.registrationAttemptId
        if (attemptId.isBlank()) return
        val verificationData = verification?.document?.data
        val identity = verificationData?.cnicNumber ?: snapshot.draft.identityNumber
        val applicant = verificationData?.name ?: snapshot.draft.applicantName
        // The arguments are positional, so their order must match RegistrationAttemptUpdate's
        // constructor. Several adjacent arguments are Booleans, so a swap would still compile. The
        // step is sent only on the REGISTRATION route. Example: identity 12345-6789012-3 keeps the
        // digits 1234567890123 and sends 0123. The NADRA flag is true whenever NADRA is disabled.
        // lastError is cut to 1000 characters.
        val update = RegistrationAttemptUpdate(
            attemptId,
            stage,
            status,
            snapshot.registrationStep.name.takeIf { snapshot.route == AppRoute.REGISTRATION },
            applicant.trim().takeIf { it.isNotBlank() },
            // Only the last four digits of the identity number are reported
            identity.filter { it.isDigit() }.takeLast(4).takeIf { it.isNotBlank() },
            snapshot.draft.city.trim().takeIf { it.isNotBlank() },
            verification?.frontPath != null || snapshot.draft.frontImagePath != null,
            verification?.backPath != null || snapshot.draft.backImagePath != null,
            verification?.document != null || snapshot.draft.identityNumber.isNotBlank(),
            verification?.livenessPassed == true || snapshot.draft.livenessPassed,
            !snapshot.portalConfig.nadraEnabled || snapshot.draft.nadraVerified,
            verification?.faceMatchAttempts ?: 0,
            lastError?.take(1000),
            BuildConfig.VERSION_NAME,
            deviceInstallId,
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        )
        queueAttemptUpdate(update)
    }

    /**
     * Each attempt has one key, so a newer update for the same attempt replaces an older unsent
     * one. The entry is written before the network call. A failed or interrupted send therefore
     * stays queued for flushPendingAttemptUpdates at the next start.
     */
    private fun queueAttemptUpdate(update: RegistrationAttemptUpdate) {
        val key = "pending_attempt_${update.attemptId}"
        val encoded = json.encodeToString(update)
        attemptPrefs.edit().putString(key, encoded).apply()
        viewModelScope.launch {
            repository.updateRegistrationAttempt(update).onSuccess {
                // Drop the queued entry only if it has not been replaced by a newer update
                if (attemptPrefs.getString(key, null) == encoded) {
                    attemptPrefs.edit().remove(key).apply()
                }
            }
        }
    }

    /**
     * Runs from init to resend whatever queueAttemptUpdate left behind. Non-string values are
     * skipped and left in place. Entries that no longer decode are removed. Each valid entry is
     * sent in its own coroutine and removed on success only if its stored value is unchanged.
     */
    private fun flushPendingAttemptUpdates() {
        attemptPrefs.all.filterKeys { it.startsWith("pending_attempt_") }.forEach { (key, value) ->
            val encoded = value as? String ?: return@forEach
            val update = runCatching { json.decodeFromString<RegistrationAttemptUpdate>(encoded) }.getOrNull()
            if (update == null) {
                attemptPrefs.edit().remove(key).apply()
                return@forEach
            }
            viewModelScope.launch {
                repository.updateRegistrationAttempt(update).onSuccess {
                    if (attemptPrefs.getString(key, null) == encoded) {
                        attemptPrefs.edit().remove(key).apply()
                    }
                }
            }
        }
    }

    /**
     * Startup check with showFailure false, so a failure fills appVersionCheckError and leaves
     * error untouched.
     */
    private fun loadPortalConfig() = viewModelScope.launch {
        refreshAppVersionGate(showFailure = false)
    }

    /**
     * After a passing gate, goes to SUBMITTED when a receipt exists, otherwise to WELCOME, and
     * refreshes the status in the first case. A failing gate leaves the route as the gate set it.
     */
    fun recheckAppVersion() = viewModelScope.launch {
        if (refreshAppVersionGate(showFailure = true)) {
            val nextRoute = if (_state.value.registrationReceipt != null) AppRoute.SUBMITTED else AppRoute.WELCOME
            _state.update { it.copy(route = nextRoute, message = "App version verified. You are using the current SHCBA Member app.", error = null) }
            if (nextRoute == AppRoute.SUBMITTED) refreshRegistrationStatus()
        }
    }

    /**
     * Returns true only when the portal publishes a version and this build is not older. A
     * successful call always stores the portal config. A failed call leaves config,
     * appUpdateRequired and route unchanged and returns false. Example: a latest code of 12
     * against VERSION_CODE 10 forces UPDATE_REQUIRED.
     */
    internal suspend fun refreshAppVersionGate(showFailure: Boolean): Boolean {
        return repository.appConfig().fold(
            onSuccess = { config ->
                val latestCode = config.latestAppVersionCode
                val latestName = config.latestAppVersion
                val updateRequired = when {
                    // An update is forced only when the published code is greater than this build's. A
                    // code, when present, always decides, and the name is then ignored.
                    latestCode != null -> BuildConfig.VERSION_CODE < latestCode
                    // Reached only when no code is published.
                    !latestName.isNullOrBlank() -> remoteVersionIsNewer(latestName, BuildConfig.VERSION_NAME)
                    else -> false
                }
                val verified = latestCode != null || latestName.isNullOrBlank().not()
                val releaseNotice = if (verified) null else "No active SHCBA Member app release is published by the portal."
                val latestLabel = latestName ?: latestCode?.toString() ?: "the latest release"
                _state.update { state ->
                    state.copy(
                        portalConfig = config,
                        appVersionVerified = verified && !updateRequired,
                        appUpdateRequired = updateRequired,
                        appVersionCheckError = releaseNotice,
                        route = if (updateRequired) AppRoute.UPDATE_REQUIRED else state.route,
                        message = if (updateRequired) "Update required: $latestLabel" else state.message,
                        error = if (updateRequired) null else state.error,
                    )
                }
                if (!verified && showFailure) {
                    _state.update { it.copy(error = "The portal has not published a current app version. Please try again shortly.") }
                }
                verified && !updateRequired
            },
            onFailure = { throwable ->
                val message = "The app could not verify the current SHCBA release. Check your internet connection and try again."
                _state.update {
                    it.copy(
                        appVersionVerified = false,
                        appVersionCheckError = throwable.message ?: message,
                        error = if (showFailure) message else it.error,
                    )
                }
                false
            },
        )
    }

    // Compares the first dotted numeric version found in each string; missing parts count as zero.
    private fun remoteVersionIsNewer(remote: String, local: String): Boolean {
        // The regex needs at least one dot, so a bare 5 gives no parts and the method returns
        // false. Example: remote 2.10 against local 2.9.1 compares 2 with 2, then 10 with 9, and
        // returns true. Remote 2.3 against local 2.3.0 returns false.
        fun parts(value: String) = Regex("""\d+(?:\.\d+)+""").find(value)?.value?.split('.')?.mapNotNull { it.toIntOrNull() }.orEmpty()
        val remoteParts = parts(remote)
        val localParts = parts(local)
        if (remoteParts.isEmpty() || localParts.isEmpty()) return false
        val max = maxOf(remoteParts.size, localParts.size)
        for (index in 0 until max) {
            val r = remoteParts.getOrElse(index) { 0 }
            val l = localParts.getOrElse(index) { 0 }
            if (r != l) return r > l
        }
        return false
    }

    /**
     * Public entry to the same load. The returned Job lets a caller wait for it.
     */
    fun refreshGeography(): Job = loadGeography()

    /**
     * A failed call or an empty catalog is ignored, and the catalog already in the state, possibly
     * from the cache, stays. Only a non-empty catalog replaces the state and rewrites the cache
     * file.
     */
    private fun loadGeography(): Job = viewModelScope.launch {
        repository.geography().onSuccess { geography ->
            if (geography.options.isNotEmpty()) {
                _state.update { it.copy(geography = geography) }
                runCatching { geographyFile.writeText(json.encodeToString(geography)) }
            }
        }
    }

    /**
     * An unreadable or empty cache is ignored and left on disk.
     */
    private fun restoreGeographyCache() {
        if (!geographyFile.exists()) return
        runCatching {
            json.decodeFromString<GeographyCatalog>(geographyFile.readText())
        }.onSuccess { geography ->
            if (geography.options.isNotEmpty()) _state.update { it.copy(geography = geography) }
        }
    }

    /**
     * Called after login. The four loads run as separate coroutines. Each updates its own list on
     * success and does nothing on failure.
     */
    private fun refreshMemberData() {
        loadAnnouncements()
        loadPayments()
        loadCertificates()
        loadLoginHistory()
    }

    private fun loadAnnouncements(): Job = viewModelScope.launch {
        repository.announcements().onSuccess { items -> _state.update { it.copy(announcements = items) } }
    }

    private fun loadPayments(): Job = viewModelScope.launch {
        repository.paymentHistory().onSuccess { items -> _state.update { it.copy(payments = items) } }
    }

    private fun loadCertificates(): Job = viewModelScope.launch {
        repository.certificates().onSuccess { certificates ->
            _state.update { current -> current.copy(certificates = certificates) }
        }
    }

    private fun loadLoginHistory(): Job = viewModelScope.launch {
        repository.loginHistory().onSuccess { history ->
            _state.update { current -> current.copy(loginHistory = history) }
        }
    }

    /**
     * Collects every problem for one step instead of stopping at the first, and joins them with a
     * bullet per line. Null means the step passes. Example: password abc with confirmation abc
     * gives two bullets, one for length and one for the missing number.
     */
    private fun validateStep(step: RegistrationStep, draft: RegistrationDraft): String? {
        val issues = buildList {
            when (step) {
                RegistrationStep.PERSONAL -> {
                    if (draft.applicantName.isBlank()) add("Applicant name was not confirmed from the identity document.")
                    if (draft.fatherOrHusbandName.isBlank()) add("Father's / husband's name was not confirmed from the identity document.")
                    if (draft.dateOfBirth.isBlank()) add("Date of birth was not confirmed from the identity document.")
                    if (draft.identityNumber.isBlank()) add("CNIC / NICOP / POC identity number is missing.")
                    if (draft.gender.isBlank()) add("Select gender from the registration dropdown.")
                    if (draft.bloodGroup.isBlank()) add("Select a blood group.")
                }
                RegistrationStep.CONTACT -> {
                    // The office address is trimmed first, so at least five non-space-bounded
                    // characters are needed.
                    if (draft.officeAddress.trim().length < 5) add("Enter the office address.")
                    if (!isValidPhone(draft.cellNumber1)) add("Enter a valid primary cell number.")
                    // The email is matched after trimming, against Android's
                    // Patterns.EMAIL_ADDRESS.
                    if (draft.emailAddress.isBlank() || !android.util.Patterns.EMAIL_ADDRESS.matcher(draft.emailAddress.trim()).matches()) add("Enter a valid email address.")
                    if (draft.residenceAddress.isBlank()) add("Review or enter the residence address.")
                    if (draft.division.isBlank()) add("Enter the division.")
                    if (draft.district.isBlank()) add("Enter the district.")
                    if (draft.city.isBlank()) add("Enter the city.")
                    if (draft.subDistrict.isBlank()) add("Enter the sub-district / taluka.")
                }
                RegistrationStep.PROFESSIONAL -> {
                    // A missing or invalid date gives its own message. The future and ordering
                    // checks run only for dates that parsed. Example: lower 10-05-2015 with high
                    // 01-01-2014 gives the earlier-than message.
                    val lowerCourtDate = parseFormDate(draft.lowerCourtEnrolmentDate)
                    val highCourtDate = parseFormDate(draft.highCourtEnrolmentDate)
                    if (draft.sindhBarCouncilLedgerNumber.isBlank()) add("Enter the Sindh Bar Council ledger number.")
                    if (draft.barAssociationMembershipNumber.isBlank()) add("Enter the Bar Association membership number.")
                    if (lowerCourtDate == null) add("Enter a valid Lower Court enrolment date (DD-MM-YYYY).")
                    if (highCourtDate == null) add("Enter a valid High Court enrolment date (DD-MM-YYYY).")
                    // Dates parse to midnight, so today's date is not after the current moment and
                    // passes.
                    if (lowerCourtDate != null && lowerCourtDate.after(Date())) add("Lower Court enrolment date cannot be in the future.")
                    if (highCourtDate != null && highCourtDate.after(Date())) add("High Court enrolment date cannot be in the future.")
                    if (lowerCourtDate != null && highCourtDate != null && highCourtDate.before(lowerCourtDate)) {
                        add("High Court enrolment date cannot be earlier than the Lower Court enrolment date.")
                    }
                }
                RegistrationStep.SPONSORS -> {
                    val config = _state.value.portalConfig
                    // Reads the current portal config. With proposerSeconderRequired off, this
                    // step always passes.
                    if (config.proposerSeconderRequired) {
                        if (draft.proposerMemberId.isNullOrBlank()) add("Select an approved proposer from the member list.")
                        if (draft.seconderMemberId.isNullOrBlank()) add("Select an approved seconder from the member list.")
                        if (!draft.proposerMemberId.isNullOrBlank() && draft.proposerMemberId == draft.seconderMemberId) add("Proposer and seconder must be different approved members.")
                    }
                }
                RegistrationStep.SECURITY -> {
                    if (draft.password.length < PASSWORD_MIN_LENGTH) add("Choose a password with at least 8 characters.")
                    if (draft.password.none { character -> character.isDigit() }) add("Password must include at least one number.")
                    if (draft.password.none { character -> character.isLetter() }) add("Password must include at least one letter.")
                    if (draft.password != draft.confirmPassword) add("The passwords do not match.")
                }
                RegistrationStep.BIOMETRIC -> {
                    // With NADRA disabled, this step always passes.
                    if (_state.value.portalConfig.nadraEnabled && !draft.nadraVerified) {
                        add("Complete the authorized NADRA biometric verification before submitting the application.")
                    }
                }
            }
        }
        return if (issues.isEmpty()) null else issues.joinToString("\n") { issue -> "• $issue" }
    }

    /**
     * Only the first failing step's bullets are returned, even when later steps also fail.
     */
    private fun validateWholeRegistration(draft: RegistrationDraft): String? {
        // The biometric step is only checked when NADRA verification is enabled.
        REGISTRATION_STEPS.forEach { step ->
            if (step != RegistrationStep.BIOMETRIC || _state.value.portalConfig.nadraEnabled) {
                validateStep(step, draft)?.let { message -> return message }
            }
        }
        // Both flags come from the in-memory draft. persistSafeDraft writes them as false, so a
        // draft restored from disk fails here until identity verification completes again.
        if (!draft.faceMatched) return "Identity portrait and live face must match before registration can be submitted."
        if (!draft.livenessPassed) return "Live facial verification must pass before registration can be submitted."
        return null
    }

    /**
     * Counts digits only, ignoring spaces, dashes and plus signs. Example: +92 300 1234567 has 12
     * digits and passes; 0300-123 has 7 and fails.
     */
    internal fun isValidPhone(value: String): Boolean {
        val digits = value.filter(Char::isDigit).length
        return digits in 10..15
    }

    private fun parseFormDate(value: String): Date? {
        // Slashes and dots become dashes, so 05/03/2019 and 05.03.2019 both parse as 05-03-2019.
        // Strict parsing rejects dates such as 31-02-2020, and any failure gives null. A new
        // formatter is made per call because SimpleDateFormat keeps mutable state.
        val normalized = value.trim().replace('/', '-').replace('.', '-')
        val formatter = SimpleDateFormat("dd-MM-yyyy", Locale.US).apply { isLenient = false }
        return runCatching { formatter.parse(normalized) }.getOrNull()
    }

    // Passwords and verification results are cleared before the draft is written to disk.
    private fun persistSafeDraft(draft: RegistrationDraft) {
        // Failures are swallowed, and editing goes on with the in-memory draft only.
        runCatching {
            val safeDraft = draft.copy(
                password = "",
                confirmPassword = "",
                faceMatched = false,
                livenessPassed = false,
            )
            stateFile.writeText(json.encodeToString(RegistrationDraft.serializer(), safeDraft))
        }
    }

    /**
     * A missing or unreadable file leaves the default draft. An unreadable draft file is not
     * deleted, unlike the receipt file. A restored draft has an empty password and confirmation,
     * and false face and liveness flags.
     */
    private fun restoreSafeDraft() {
        if (!stateFile.exists()) return
        val restored = runCatching {
            json.decodeFromString(RegistrationDraft.serializer(), stateFile.readText())
        }.getOrNull() ?: return
        // Replaces the entire draft, attempt id included, and beginRegistration later reuses that
        // id.
        _state.update { current ->
            current.copy(draft = restored)
        }
    }
}

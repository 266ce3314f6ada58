package pk.brinozo.app

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pk.brinozo.model.MemberSummary
import pk.brinozo.model.NadraStatus
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.model.VerificationState

/**
 * Holds the identity-verification and registration flow state. Every draft change is persisted and
 * most transitions are tracked as attempt stages.
 */
class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(ShcbaAppState())
    val state: StateFlow<ShcbaAppState> = _state.asStateFlow()
    // Attempt id whose face match failed, kept until verification restarts.
    private var failedAttemptAwaitingRestart: String? = null

    fun verificationCompleted(verification: VerificationState) {
        // Without extracted document data, nothing changes: no route, draft or tracking update.
        val extracted = verification.document?.data ?: return
        val current = _state.value.draft
        // Save the portrait taken from the document photo to the cache directory.
        val documentPortraitPath = verification.idPortraitPreview?.let { portrait ->
            runCatching {
                // A random file name means each completion writes a new file. Any failure yields
                // null, so the draft keeps its earlier portrait path.
                File(getApplication<Application>().cacheDir, "document-portrait-${UUID.randomUUID()}.jpg").also { file ->
                    file.outputStream().use { output -> portrait.compress(Bitmap.CompressFormat.JPEG, 92, output) }
                }.absolutePath
            }.getOrNull()
        }
        // Country of stay falls back from the extracted value to the current draft value, then to
        // "Pakistan", skipping blanks at each step.
        val updatedDraft = current.copy(
            fullName = extracted.name.orEmpty(),
            fatherHusbandName = extracted.fatherOrHusbandName.orEmpty(),
            dateOfBirth = extracted.dateOfBirth.orEmpty(),
            identityNumber = verification.enteredIdentityNumber,
            cnicNumber = extracted.cnicNumber.orEmpty(),
            identityType = extracted.documentType,
            gender = extracted.gender.orEmpty(),
            maritalStatus = extracted.gender.orEmpty(),
            countryOfStay = extracted.countryOfStay.orEmpty().ifBlank { current.countryOfStay.ifBlank { "Pakistan" } },
            presentAddress = extracted.presentAddress.orEmpty(),
            permanentAddress = extracted.permanentAddress.orEmpty(),
            nadraVerified = verification.nadraStatus == NadraStatus.VERIFIED,
            faceMatchPassed = verification.faceMatch?.matched == true,
            livenessPassed = verification.livenessPassed,
            verifiedCnicFrontPath = verification.frontPath,
            verifiedCnicBackPath = verification.backPath,
            livePhotoPath = verification.selfiePath,
            documentPortraitPath = documentPortraitPath ?: current.documentPortraitPath,
            verificationConfidence = verification.faceMatch?.similarity,
            verificationThreshold = verification.faceMatch?.threshold,
        )
        _state.update {
            it.copy(
                route = AppRoute.REGISTRATION,
                registrationStep = RegistrationStep.PERSONAL,
                draft = updatedDraft,
                errorMessage = null,
            )
        }
        persistSafeDraft(updatedDraft)
        trackAttempt("FORM_PERSONAL")
    }

    fun noteVerificationProgress(verification: VerificationState) {
        // Progress reports arriving while another route is shown are ignored.
        if (_state.value.route != AppRoute.IDENTITY_VERIFICATION) return
        val attemptId = _state.value.draft.registrationAttemptId

        // Counts as exhausted only at the RESULT step, with an explicit non-match and at least 3
        // attempts. A null face match never qualifies.
        if (
            verification.step == VerificationState.Step.RESULT &&
            verification.faceMatch?.matched == false &&
            verification.faceMatchAttempts >= 3
        ) {
            // Remembers which attempt exhausted its face matches, so only a restart of that same
            // attempt gets a new id below.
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
            failedAttemptAwaitingRestart != null &&
            failedAttemptAwaitingRestart == attemptId
        ) {
            // The draft keeps all other fields. Only the attempt id changes, so later tracking is
            // recorded under a fresh attempt.
            val newAttemptId = java.util.UUID.randomUUID().toString()
            val clearedDraft = _state.value.draft.copy(
                registrationAttemptId = newAttemptId,
            )
            failedAttemptAwaitingRestart = null
            _state.update { it.copy(draft = clearedDraft) }
            persistSafeDraft(clearedDraft)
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

    fun updateDraft(transform: (RegistrationDraft) -> RegistrationDraft) {
        val draft = transform(_state.value.draft)
        // Any draft edit clears the status and error messages and persists the draft.
        _state.update { it.copy(draft = draft, statusMessage = null, errorMessage = null) }
        persistSafeDraft(draft)
    }

    fun nextRegistrationStep() {
        val current = _state.value
        // On a validation error the step does not change. The error is tracked and shown.
        val error = validateStep(current.registrationStep, current.draft)
        if (error != null) {
            trackAttempt(
                stage = "FORM_${current.registrationStep.name}_VALIDATION",
                lastError = error,
            )
            _state.update { it.copy(errorMessage = error) }
            return
        }
        val next = when (current.registrationStep) {
            RegistrationStep.PERSONAL -> RegistrationStep.CONTACT
            RegistrationStep.CONTACT -> RegistrationStep.PROFESSIONAL
            RegistrationStep.PROFESSIONAL -> RegistrationStep.SPONSORS
            RegistrationStep.SPONSORS -> RegistrationStep.SECURITY
            // With NADRA disabled, SECURITY stays on SECURITY and still records a FORM_SECURITY
            // stage. BIOMETRIC always stays on BIOMETRIC.
            RegistrationStep.SECURITY -> if (current.portalConfig.nadraEnabled) RegistrationStep.BIOMETRIC else RegistrationStep.SECURITY
            RegistrationStep.BIOMETRIC -> RegistrationStep.BIOMETRIC
        }
        _state.update { it.copy(registrationStep = next, errorMessage = null) }
        trackAttempt("FORM_${next.name}")
    }

    fun previousRegistrationStep() {
        val previous = when (_state.value.registrationStep) {
            RegistrationStep.PERSONAL -> null
            RegistrationStep.CONTACT -> RegistrationStep.PERSONAL
            RegistrationStep.PROFESSIONAL -> RegistrationStep.CONTACT
            RegistrationStep.SPONSORS -> RegistrationStep.PROFESSIONAL
            RegistrationStep.SECURITY -> RegistrationStep.SPONSORS
            RegistrationStep.BIOMETRIC -> RegistrationStep.SECURITY
        }
        // Going back from PERSONAL leaves the form for the welcome screen.
        if (previous == null) openWelcome() else _state.update { it.copy(registrationStep = previous, errorMessage = null) }
    }

    fun searchSponsors(query: String): Job = viewModelScope.launch {
        _state.update { it.copy(isBusy = true) }
        // A failed search shows an empty result list rather than an error. isBusy is cleared in
        // both cases.
        val results = repository.searchActiveMembers(
            mediatorUrl = _state.value.portalConfig.mediatorUrl.ifBlank { ShcbaPortalVault.mediatorBaseUrl },
            query = query,
        ).getOrDefault(emptyList())
        _state.update { it.copy(isBusy = false, sponsorResults = results) }
    }

    /**
     * A null member clears the proposer. Any selection also empties the search results.
     */
    fun selectProposer(member: MemberSummary?) = updateDraft {
        it.copy(
            proposerMemberId = member?.memberId,
            proposerName = member?.name.orEmpty(),
        )
    }.also { _state.update { state -> state.copy(sponsorResults = emptyList()) } }

    fun selectSeconder(member: MemberSummary?) = updateDraft {
        it.copy(seconderMemberId = member?.memberId, seconderName = member?.name.orEmpty())
    }.also { _state.update { state -> state.copy(sponsorResults = emptyList()) } }

    private fun biometricPaths(d: RegistrationDraft): List<String?> = listOf(
        d.rightIndexImagePath,
        d.leftIndexImagePath,
    )

    fun setFingerCapture(finger: String, path: String, quality: Double) {
        val previous = when (finger.uppercase()) {
            "RIGHT_INDEX" -> _state.value.draft.rightIndexImagePath
            "LEFT_INDEX" -> _state.value.draft.leftIndexImagePath
            else -> null
        }
        // Deletes the old capture only when the new path differs. Re-capturing to the same path
        // would otherwise delete the file just written.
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
            // Every capture, even for an unrecognised finger name, sets the standard and resets
            // the sharing consent to false. A finger name other than RIGHT_INDEX or LEFT_INDEX
            // changes no image path or quality.
            updated.copy(
                biometricStandard = "CAMERA_BILATERAL_INDEX",
                biometricInleShareConsent = false,
            )
        }

        trackAttempt("FORM_BIOMETRIC_${finger.uppercase()}_CAPTURED")
    }

    fun clearBiometricCapture() {
        val current = _state.value.draft
        // Deletes files only for the index finger paths listed in biometricPaths. Thumb paths are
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
                leftThumbImagePath = null,
                leftThumbQuality = null,
                biometricStandard = "",
                biometricInleShareConsent = false,
                eFingerprintConsentVerifiedAt = null,
                nadraRequestId = null,
                nadraApprovedName = null,
                nadraTratHash = null,
                nadraVerifiedAt = null,
                permanentAddressVerificationRequestId = null,
                permanentAddressVerificationStatus = null,
                permanentAddressVerificationAppliedAt = null,
            )
        }
        trackAttempt("FORM_BIOMETRIC_RESET")
    }

}

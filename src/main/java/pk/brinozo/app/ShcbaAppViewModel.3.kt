package pk.brinozo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pk.brinozo.model.RegistrationSubmission
import pk.brinozo.portal.PortalRepository

class ShcbaAppViewModel(application: Application) : AndroidViewModel(application = application) {
    private val repository = PortalRepository(context = application.applicationContext)
    private val stateFile = File(application.filesDir, "offline_registration.json")
    private val _state = MutableStateFlow(value = loadOfflineState())
    val state: StateFlow<ShcbaAppState> = _state

    // Checks the app version and the whole form, runs the duplicate-registration precheck,
    // submits the registration with its images and clears the local files on success.
    fun submitRegistration(): Job = viewModelScope.launch {
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        // This snapshot is used for the whole submission, so edits made while the coroutine runs
        // do not reach this request.
        val d = _state.value.draft
        val wholeError = validateWholeRegistration(d)
        if (wholeError != null) {
            trackAttempt("FORM_BIOMETRIC_VALIDATION", message = wholeError)
            _state.update { it.copy(error = wholeError) }
            return@launch
        }
        // Blank optional fields are sent as null rather than empty strings. The captcha token is
        // sent only when the current challenge was issued for REGISTRATION, and is otherwise an
        // empty string.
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
            captureMethod = if (d.nadraVerified) "NADRA_PROVIDER" else "",
            published = false,
            faceSimilarity = d.faceSimilarity,
            faceThreshold = d.faceThreshold,
            androidClientVersion = "0.9.59-r1-legacy-captcha-compile-fix"
        )
        // Loading is raised only after the version and form checks pass, so those early returns
        // never leave it set. Every later exit path clears it.
        _state.update { it.copy(loading = true, error = null) }
        trackAttempt("REGISTRATION_PRECHECK")
        // A failed precheck stops the submission, so nothing is uploaded unless the server has
        // confirmed the person can register.
        val precheck = repository.precheckRegistration(d.identityNumber, d.barAssociationMembershipNumber)
            .getOrElse { throwable ->
                val message = throwable.message ?: "Could not check for an existing registration."
                trackAttempt("REGISTRATION_PRECHECK_FAILED", message = message)
                _state.update { it.copy(loading = false, error = message) }
                return@launch
            }
        if (!precheck.canRegister) {
            // A blank server message is replaced, so the user always sees a reason for the block.
            val message = precheck.message.ifBlank { "This person already has a registration record and cannot register again." }
            trackAttempt("DUPLICATE_REGISTRATION_BLOCKED", "FAILED", message)
            _state.update { it.copy(loading = false, error = message) }
            return@launch
        }
        trackAttempt("SUBMITTING")
        repository.submitRegistration(
            payload = request,
            frontImage = d.frontImagePath?.let { File(it) },
            backImage = d.backImagePath?.let { File(it) },
            selfieImage = d.selfieImagePath?.let { File(it) },
            nadraPhoto = d.documentPortraitPath?.let { File(it) },
            fingerprintLeftTemplate = null,
            fingerprintRightTemplate = null
        ).onSuccess { receipt ->
            persistPendingRegistrationReceipt(receipt)
            trackAttempt("COMPLETED", "COMPLETED")
            // The offline draft file and captured images are removed only after a successful
            // submission. Each image delete is wrapped in runCatching, so one failure does not
            // stop the rest.
            stateFile.delete()
            d.selfieImagePath?.let { runCatching { File(it).delete() } }
            d.documentPortraitPath?.let { runCatching { File(it).delete() } }
            biometricPaths(d).filterNotNull().forEach { runCatching { File(it).delete() } }
            _state.update {
                it.copy(
                    route = AppRoute.SUBMITTED,
                    draft = it.draft.copy(registrationAttemptId = "", password = ""),
                    receipt = receipt,
                    captchaChallenge = null,
                    loading = false
                )
            }
        }.onFailure { throwable ->
            val message = throwable.message ?: "Could not submit registration"
            // On failure the draft and its files are kept, so the user can retry.
            trackAttempt("SUBMISSION_FAILED", "IN_PROGRESS", message)
            _state.update { it.copy(loading = false, error = message) }
        }
    }

}

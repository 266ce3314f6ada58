package pk.brinozo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.portal.PortalRepository

/**
 * This order sets which step's message validateWholeRegistration reports first.
 */
private val REGISTRATION_STEPS = listOf(
    RegistrationStep.PERSONAL,
    RegistrationStep.CONTACT,
    RegistrationStep.PROFESSIONAL,
    RegistrationStep.SPONSORS,
    RegistrationStep.SECURITY,
    RegistrationStep.BIOMETRIC,
)

private const val PASSWORD_MIN_LENGTH = 8

class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PortalRepository()
    /**
     * Fields in the stored file that RegistrationDraft does not declare are ignored. Null fields
     * are omitted on write and read back as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    private lateinit var stateFile: File
    private val _state = MutableStateFlow(ShcbaAppState())
    val state: StateFlow<ShcbaAppState> = _state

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
                    if (draft.officeAddress.trim().length < 5) add("Enter the office address.")
                    if (!isValidPhone(draft.cellNumber1)) add("Enter a valid primary cell number.")
                    if (draft.emailAddress.isBlank() || !android.util.Patterns.EMAIL_ADDRESS.matcher(draft.emailAddress.trim()).matches()) add("Enter a valid email address.")
                    if (draft.residenceAddress.isBlank()) add("Review or enter the residence address.")
                    if (draft.division.isBlank()) add("Enter the division.")
                    if (draft.district.isBlank()) add("Enter the district.")
                    if (draft.city.isBlank()) add("Enter the city.")
                    if (draft.subDistrict.isBlank()) add("Enter the sub-district / taluka.")
                }
                RegistrationStep.PROFESSIONAL -> {
                    val lowerCourtDate = parseFormDate(draft.lowerCourtEnrolmentDate)
                    val highCourtDate = parseFormDate(draft.highCourtEnrolmentDate)
                    if (draft.sindhBarCouncilLedgerNumber.isBlank()) add("Enter the Sindh Bar Council ledger number.")
                    if (draft.barAssociationMembershipNumber.isBlank()) add("Enter the Bar Association membership number.")
                    if (lowerCourtDate == null) add("Enter a valid Lower Court enrolment date (DD-MM-YYYY).")
                    if (highCourtDate == null) add("Enter a valid High Court enrolment date (DD-MM-YYYY).")
                    // A parsed date is midnight of that day, so today's date is not treated as
                    // future.
                    if (lowerCourtDate != null && lowerCourtDate.after(Date())) add("Lower Court enrolment date cannot be in the future.")
                    if (highCourtDate != null && highCourtDate.after(Date())) add("High Court enrolment date cannot be in the future.")
                    if (lowerCourtDate != null && highCourtDate != null && highCourtDate.before(lowerCourtDate)) {
                        add("High Court enrolment date cannot be earlier than the Lower Court enrolment date.")
                    }
                }
                RegistrationStep.SPONSORS -> {
                    // The portal config is read when validation runs, so changes to it apply to
                    // the next check.
                    val config = _state.value.portalConfig
                    if (config.proposerSeconderRequired) {
                        if (draft.proposerMemberId.isNullOrBlank()) add("Select an approved proposer from the member list.")
                        if (draft.seconderMemberId.isNullOrBlank()) add("Select an approved seconder from the member list.")
                        // This is only checked when a proposer is set, so two blank IDs are not
                        // reported again here.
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
                    if (_state.value.portalConfig.nadraEnabled && !draft.nadraVerified) {
                        add("Complete the authorized NADRA biometric verification before submitting the application.")
                    }
                }
            }
        }
        // Null means the step passes. Two issues become "• A\n• B".
        return if (issues.isEmpty()) null else issues.joinToString("\n") { issue -> "• $issue" }
    }

    private fun validateWholeRegistration(draft: RegistrationDraft): String? {
        // The biometric step is only checked when NADRA verification is enabled.
        REGISTRATION_STEPS.forEach { step ->
            if (step != RegistrationStep.BIOMETRIC || _state.value.portalConfig.nadraEnabled) {
                // The return exits validateWholeRegistration, so only the first failing step's
                // message is shown and later steps are not checked.
                validateStep(step, draft)?.let { message -> return message }
            }
        }
        // These flags are checked whatever nadraEnabled says. A draft restored from disk always
        // fails here, because persistSafeDraft resets both flags to false.
        if (!draft.faceMatched) return "Identity portrait and live face must match before registration can be submitted."
        if (!draft.livenessPassed) return "Live facial verification must pass before registration can be submitted."
        return null
    }

    private fun isValidPhone(value: String): Boolean {
        // Only digits are counted, so "+92 300-1234567" has 12 digits and passes. Spaces, dashes
        // and "+" are ignored.
        val digits = value.filter(Char::isDigit).length
        return digits in 10..15
    }

    private fun parseFormDate(value: String): Date? {
        // Slashes and dots are accepted as separators, so "15/03/2020" and "15.03.2020" both
        // become "15-03-2020".
        val normalized = value.trim().replace('/', '-').replace('.', '-')
        // Strict parsing rejects impossible dates such as 31-02-2024 instead of rolling them into
        // March. Locale.US keeps the parsing independent of the device locale. A new formatter is
        // built on each call, so no SimpleDateFormat instance, which is not thread-safe, is
        // shared.
        val formatter = SimpleDateFormat("dd-MM-yyyy", Locale.US).apply { isLenient = false }
        // Unparseable input yields null, which the caller reports as an invalid date.
        return runCatching { formatter.parse(normalized) }.getOrNull()
    }

    // Passwords and verification results are cleared before the draft is written to disk.
    private fun persistSafeDraft(draft: RegistrationDraft) {
        // Any encoding or write failure is swallowed, and the draft is simply not saved.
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

    private fun restoreSafeDraft() {
        if (!stateFile.exists()) return
        // A malformed or unreadable file leaves the current draft unchanged.
        val restored = runCatching {
            json.decodeFromString(RegistrationDraft.serializer(), stateFile.readText())
        }.getOrNull() ?: return
        _state.update { current ->
            current.copy(registrationDraft = restored)
        }
    }

}

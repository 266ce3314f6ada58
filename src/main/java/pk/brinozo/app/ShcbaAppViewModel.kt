package pk.brinozo.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import pk.brinozo.model.RegistrationDraft
import pk.brinozo.portal.PortalRepository
import pk.brinozo.portal.PortalRepositoryFactory

class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    private var failedAttemptAwaitingRestart: String? = null
    private val repository: PortalRepository = PortalRepositoryFactory.create(application)
    private val json = Json { prettyPrint = true; encodeDefaults = true }
    private val stateFile = File(application.filesDir, "pending_registration_draft.json")
    private val pendingReceiptFile = File(application.filesDir, "pending_registration_receipt.json")
    private val geographyFile = File(application.filesDir, "registration_geography.json")
    private val attemptPrefs = application.getSharedPreferences("registration_attempts", Context.MODE_PRIVATE)
    private val loginPrefs = application.getSharedPreferences("member_login", Context.MODE_PRIVATE)
    /**
     * The install id is created once and stored, so every later launch reuses it. The write uses
     * apply(), so it lands on disk asynchronously.
     */
    private val deviceInstallId = attemptPrefs.getString("device_install_id", null) ?: UUID.randomUUID().toString().also {
        attemptPrefs.edit().putString("device_install_id", it).apply()
    }
    private val _state = MutableStateFlow(ShcbaAppState(rememberedMemberHint = loginPrefs.getString("remembered_membership", "").orEmpty()))
    val state: StateFlow<ShcbaAppState> = _state.asStateFlow()

    init {
        // Local files are read before the portal config and geography loads start, so the state
        // already holds any saved receipt and draft.
        restorePendingRegistrationReceipt()
        restoreSafeDraft(); restoreGeographyCache(); flushPendingAttemptUpdates(); loadPortalConfig(); loadGeography()
    }

    fun finishSplash() {
        val currentState = _state.value
        val hasReceipt = currentState.registrationReceipt != null
        val nextRoute = when {
            currentState.appUpdateRequired -> AppRoute.UPDATE_REQUIRED
            hasReceipt -> AppRoute.SUBMITTED
            else -> AppRoute.WELCOME
        }
        _state.update { it.copy(route = nextRoute) }
        // Status is refreshed only when the splash screen actually routes to SUBMITTED.
        if (hasReceipt && !currentState.appUpdateRequired) refreshRegistrationStatus()
    }
    fun openLogin() = viewModelScope.launch {
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        _state.update { it.copy(route = AppRoute.LOGIN, infoMessage = null, formMessage = null) }
        refreshCaptcha("LOGIN")
    }
    fun openIdentifyMe() = viewModelScope.launch {
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        if (!_state.value.portalConfig.identityVerificationEnabled) {
            _state.update { it.copy(formMessage = "Identity reconfirmation is temporarily unavailable.") }
            return@launch
        }
        _state.update { it.copy(route = AppRoute.IDENTIFY_ME, identityVerification = null, infoMessage = null, formMessage = null) }
        refreshCaptcha("VERIFY")
    }
    fun clearIdentityVerification() {
        _state.update { it.copy(identityVerification = null, infoMessage = null, formMessage = null) }
    }
    fun verifyIdentity(identityNumber: String, selfiePath: String, captchaAnswer: String) = viewModelScope.launch {
        // Dashes and spaces are stripped before the length check, so "35202-1234567-1" becomes the
        // 13 digits "3520212345671".
        val cleanNumber = identityNumber.filterNot { it == '-' || it == ' ' }
        // This snapshot is taken before the busy update, so the captcha id sent is the one shown
        // when the user submitted.
        val current = _state.value.identity
        if (!cleanNumber.matches(Regex("\\d{13}"))) { _state.update { it.copy(identity = it.identity.copy(message = "Enter a valid 13-digit ID/CNIC or passport number.")) }; return@launch }
        // A missing selfie or captcha id returns without setting any message or busy flag.
        if (selfiePath.isBlank() || current.captchaId.isNullOrBlank()) return@launch
        _state.update { it.copy(identity = it.identity.copy(busy = true, message = null)) }
        repository.uploadIdentityVerification(cleanNumber, selfiePath, current.captchaId, captchaAnswer)
            .onSuccess { result ->
                if (result.matches) {
                    // A match resets the identity state and switches the captcha family to LOGIN
                    // for the next screen.
                    _state.update { it.copy(route = AppRoute.LOGIN, identity = IdentityVerificationState(), formMessage = result.message ?: "Identity reconfirmed successfully. You may now log in.", captchaFamily = "LOGIN") }
                } else {
                    _state.update { it.copy(identity = it.identity.copy(busy = false, message = result.message ?: "Biometric and captcha verification ended without a match.")) }
                }
                // A fresh VERIFY captcha is fetched after every outcome, match or not.
                refreshCaptcha("VERIFY")
            }
            .onFailure { error ->
                val errorMessage = error.message ?: "Identity verification could not be completed."
                // A failure clears the selfie, so the user must capture a new one.
                _state.update { it.copy(identity = it.identity.copy(busy = false, selfiePath = null, message = errorMessage)) }
                refreshCaptcha("VERIFY")
            }
    }
    fun openForgotPassword() { _state.update { it.copy(route = AppRoute.PASSWORD_RECOVERY, recoveryChallenge = null, recoveryResult = null, infoMessage = null, formMessage = null) } }
    fun openRegistrationLookup() { _state.update { it.copy(route = AppRoute.REGISTRATION_LOOKUP, infoMessage = null, formMessage = null) } }
    fun openWelcome() {
        val route = _state.value.route
        if (route == AppRoute.IDENTITY_VERIFICATION || route == AppRoute.REGISTRATION) {
            // Leaving mid-registration abandons the attempt and drops its id
            trackAttempt("EXITED_BEFORE_COMPLETION", "ABANDONED")
            _state.update { it.copy(route = AppRoute.WELCOME, draft = it.draft.copy(registrationAttemptId = ""), infoMessage = null, formMessage = null) }
        } else {
            _state.update { it.copy(route = AppRoute.WELCOME, identityVerification = null, infoMessage = null, formMessage = null) }
        }
    }
    fun beginRegistration() = viewModelScope.launch {
        if (!refreshAppVersionGate(showFailure = true)) return@launch
        if (_state.value.registrationReceipt != null) {
            // Starting a new registration discards the stored receipt file and its status, so the
            // splash screen will no longer route to SUBMITTED.
            pendingReceiptFile.delete()
            _state.update { it.copy(registrationReceipt = null, registrationStatus = null) }
        }
        val current = _state.value.draft
        // An existing attempt id is kept. A new UUID is made only when it is blank, for example
        // after openWelcome clears it.
        val attemptId = current.registrationAttemptId.ifBlank { UUID.randomUUID().toString() }
        val draft = current.copy(
            registrationAttemptId = attemptId
        )
        _state.update { it.copy(route = AppRoute.IDENTITY_VERIFICATION, draft = draft, infoMessage = null, formMessage = null) }
        // The draft with its attempt id is saved before STARTED is tracked.
        persistSafeDraft(draft); trackAttempt("STARTED")
    }
}

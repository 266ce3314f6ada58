package pk.brinozo.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pk.brinozo.portal.PortalRepository

// Handles the CAPTCHA refresh, login, and legacy activation flows, updating the shared app state.
class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    private val loginPrefs = application.getSharedPreferences(MOBILE_LOGIN_PREFS_NAME, Context.MODE_PRIVATE)
    private val repository = PortalRepository()
    /**
     * Deleted on every successful login.
     */
    private val pendingReceiptFile = File(application.filesDir, MOBILE_PENDING_RECEIPT_FILE)
    /**
     * A missing preference gives "", and a stored id is trimmed, e.g. " 123 " becomes "123".
     */
    private val _state = MutableStateFlow(
        ShcbaAppState(
            rememberedLoginId = loginPrefs.getString("remembered_membership", "")
                ?.trim()
                .orEmpty()
        )
    )
    val state: StateFlow<ShcbaAppState> = _state.asStateFlow()

    fun refreshCaptcha(purpose: String): Job {
        return viewModelScope.launch {
            repository.captcha(purpose)
                .onSuccess { challenge ->
                    _state.update {
                        // The purpose is kept upper-case, e.g. "login" becomes "LOGIN".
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

    fun login(loginId: String, password: String, rememberMe: Boolean, captchaAnswer: String): Job {
        return viewModelScope.launch {
            // The version gate runs before any input check, so a false result stops the login
            // without touching loading or error.
            if (!refreshAppVersionGate(showFailure = true)) return@launch
            if (loginId.isBlank() || password.isBlank()) {
                _state.update { it.copy(error = "Enter your mobile/membership number and password.") }
                return@launch
            }
            val challenge = _state.value.captchaChallenge
            // The CAPTCHA is required only when the portal config enables it; otherwise the login
            // is sent with an empty token.
            if (_state.value.portalConfig.captchaEnabled && (challenge == null || captchaAnswer.isBlank())) {
                _state.update { it.copy(error = "Complete the CAPTCHA.") }
                return@launch
            }
            _state.update { it.copy(loading = true, error = null) }
            repository.login(
                loginId = loginId.trim(),
                password = password,
                captchaToken = challenge?.token.orEmpty(),
                captchaAnswer = captchaAnswer
            )
                .onSuccess { session ->
                    pendingReceiptFile.delete()
                    // The id is stored trimmed, and unticking rememberMe removes it rather than
                    // keeping the old value.
                    loginPrefs.edit()
                        .apply {
                            if (rememberMe) putString("remembered_membership", loginId.trim())
                            else remove("remembered_membership")
                        }
                        .apply()
                    _state.update {
                        // Profile and dashboard are cleared so an earlier member's data isn't
                        // shown until refreshMemberData, called below, reloads them.
                        it.copy(
                            route = AppRoute.MEMBER_HOME,
                            memberSection = MemberSection.HOME,
                            memberProfile = null,
                            memberDashboard = null,
                            session = session,
                            rememberedLoginId = if (rememberMe) {
                                // Matches what was just written to the prefs, so the screen and
                                // the next launch agree.
                                loginId.trim()
                            } else {
                                ""
                            },
                            loading = false
                        )
                    }
                    refreshMemberData()
                }
                .onFailure { error ->
                    _state.update { it.copy(loading = false, error = error.message ?: "Login failed") }
                    // Every failed login asks for a new LOGIN challenge, so the next attempt never
                    // resends the one just used.
                    refreshCaptcha("LOGIN")
                }
        }
    }

    fun openLegacyActivation() {
        // Old challenge id and token are cleared so a new activation never verifies against a
        // previous start.
        _state.update {
            it.copy(
                route = AppRoute.LEGACY_ACTIVATION,
                legacyActivationChallengeId = null,
                legacyActivationToken = null,
                legacyActivationMessage = null,
                error = null
            )
        }
        refreshCaptcha("ACTIVATION")
    }

    fun startLegacyActivation(mobile: String, captchaAnswer: String): Job {
        return viewModelScope.launch {
            val challenge = _state.value.captchaChallenge
            // Unlike login, this sends the request even with no challenge or blank answer; the
            // token then goes out empty.
            _state.update { it.copy(loading = true, legacyActivationMessage = null, error = null) }
            repository.startLegacyActivation(
                mobile = mobile,
                captchaToken = challenge?.token.orEmpty(),
                captchaAnswer = captchaAnswer
            )
                .onSuccess { result ->
                    _state.update {
                        it.copy(
                            legacyActivationChallengeId = result.challengeId,
                            loading = false,
                            legacyActivationMessage = result.message
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(loading = false, error = error.message ?: "Could not start activation") }
                    refreshCaptcha("ACTIVATION")
                }
        }
    }

    fun verifyLegacyOtp(otp: String): Job {
        return viewModelScope.launch {
            // Without a challenge id from a successful start, this returns without setting loading
            // or an error.
            val challengeId = _state.value.legacyActivationChallengeId ?: return@launch
            _state.update { it.copy(loading = true, error = null) }
            repository.verifyLegacyActivation(challengeId, otp)
                .onSuccess { result ->
                    _state.update {
                        it.copy(
                            legacyActivationToken = result.activationToken,
                            legacyActivationMembershipNumber = result.membershipNumber,
                            loading = false,
                            legacyActivationMessage = result.message
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(loading = false, error = error.message ?: "Activation code could not be verified")
                    }
                }
        }
    }

}

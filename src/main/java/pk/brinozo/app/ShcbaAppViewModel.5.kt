package pk.brinozo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pk.brinozo.model.MemberProfileUpdateSubmission
import pk.brinozo.portal.PortalRepository

/**
 * Holds all screen state in one StateFlow; every action updates it with copy, so fields not named
 * in an update keep their previous values.
 */
class ShcbaAppViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = PortalRepository(application)
    private val _state = MutableStateFlow(ShcbaAppState())
    val state: StateFlow<ShcbaAppState> = _state.asStateFlow()

    fun completeLegacyActivation(password: String, confirm: String) = viewModelScope.launch {
        // Without both challenge id and token the call silently does nothing.
        val challengeId = _state.value.legacyActivationChallengeId ?: return@launch
        val token = _state.value.legacyActivationToken ?: return@launch
        // Checked before any network call, so invalid input never sets loading.
        if (password.length < 8 || password != confirm || !password.any { it.isLetter() } || !password.any { it.isDigit() }) {
            _state.update { it.copy(errorMessage = "Use at least 8 characters with a letter and number, and make both passwords match.") }
            return@launch
        }
        _state.update { it.copy(loading = true, errorMessage = null) }
        // On success both ids are cleared so activation cannot be repeated, and a fresh LOGIN
        // captcha is fetched.
        repository.completeLegacyActivation(challengeId, token, password)
            .onSuccess { done -> _state.update { it.copy(route = AppRoute.LOGIN, legacyActivationChallengeId = null, legacyActivationToken = null, loading = false, noticeMessage = done.message) }; refreshCaptcha("LOGIN") }
            .onFailure { err -> _state.update { it.copy(loading = false, errorMessage = err.message ?: "Could not complete activation") } }
    }

    fun openProfileUpdate() { _state.update { it.copy(route = AppRoute.PROFILE_UPDATE, errorMessage = null, noticeMessage = null) } }
    fun returnToMemberHome() { _state.update { it.copy(route = AppRoute.MEMBER_HOME, errorMessage = null) } }

    fun submitProfileUpdate(update: MemberProfileUpdateSubmission) = viewModelScope.launch {
        // A missing session signs the user out instead of failing silently.
        val session = _state.value.loginSession ?: run { logoutLocal("Please sign in again.") ; return@launch }
        _state.update { it.copy(loading = true, errorMessage = null, noticeMessage = null) }
        // A password change forces a fresh sign-in rather than refreshing with the old session
        // token.
        repository.submitProfileUpdate(session.token, update)
            .onSuccess { done -> _state.update { it.copy(route = AppRoute.PROFILE, loading = false, noticeMessage = done.message) }; if (done.passwordChanged) logoutLocal("Your password was updated. Please sign in again.") else refreshAll(session) }
            .onFailure { err -> _state.update { it.copy(loading = false, errorMessage = err.message ?: "Could not save profile updates") } }
    }

    fun requestPasswordRecovery(membershipNumber: String, channel: String) = viewModelScope.launch {
        _state.update { it.copy(loading = true, errorMessage = null, noticeMessage = null) }
        // Status is polled once right after the request is sent.
        repository.requestPasswordRecovery(membershipNumber, channel)
            .onSuccess { sent -> _state.update { it.copy(loading = false, passwordRecoveryResult = sent, route = AppRoute.PASSWORD_RECOVERY_FACE_WAITING, noticeMessage = sent.message) }; refreshPasswordRecoveryStatus() }
            .onFailure { err -> _state.update { it.copy(loading = false, errorMessage = err.message ?: "Could not request password recovery") } }
    }

    fun submitPasswordRecoveryFace(path: String) = viewModelScope.launch {
        val recovery = _state.value.passwordRecoveryResult ?: return@launch
        val id = recovery.recoveryId ?: return@launch
        val token = recovery.accessToken ?: return@launch
        _state.update { it.copy(loading = true, errorMessage = null) }
        // The image file is deleted only after a successful upload, and delete errors are ignored.
        repository.submitPasswordRecoveryFace(id, token, File(path))
            .onSuccess { status ->
                runCatching { File(path).delete() }
                // The route stays on waiting; only a status poll that reports FACE_APPROVED moves
                // on to setting the password.
                _state.update { it.copy(loading = false, passwordRecoveryStatus = status, route = AppRoute.PASSWORD_RECOVERY_FACE_WAITING, noticeMessage = status.message) }
            }
            .onFailure { err -> _state.update { it.copy(loading = false, errorMessage = err.message ?: "Could not submit face recovery") } }
    }

    fun refreshPasswordRecoveryStatus() = viewModelScope.launch {
        val recovery = _state.value.passwordRecoveryResult ?: return@launch
        val id = recovery.recoveryId ?: return@launch
        val token = recovery.accessToken ?: return@launch
        // Polling leaves the loading flag alone, so repeated checks do not block the screen;
        // failures keep the current route.
        repository.passwordRecoveryStatus(id, token)
            .onSuccess { status -> _state.update { it.copy(passwordRecoveryStatus = status, route = if (status.status == "FACE_APPROVED") AppRoute.PASSWORD_RECOVERY_SET_PASSWORD else it.route, noticeMessage = status.message) } }
            .onFailure { err -> _state.update { it.copy(errorMessage = err.message ?: "Could not refresh recovery status") } }
    }

    fun completeFacePasswordRecovery(newPassword: String, confirmPassword: String) = viewModelScope.launch {
        val recovery = _state.value.passwordRecoveryResult ?: return@launch
        val id = recovery.recoveryId ?: return@launch
        val token = recovery.accessToken ?: return@launch
        // Same rule as legacy activation, so keep the two in sync: "abcdefg1" passes, while
        // "abcdefgh" (no digit) and "1234567" (too short) fail.
        if (newPassword.length < 8 || newPassword != confirmPassword || !newPassword.any { it.isLetter() } || !newPassword.any { it.isDigit() }) {
            _state.update { it.copy(errorMessage = "Use at least 8 characters with a letter and number, and make both passwords match.") }
            return@launch
        }
        _state.update { it.copy(loading = true, errorMessage = null, noticeMessage = null) }
        repository.completePasswordRecovery(id, token, newPassword)
            .onSuccess { saved -> _state.update { it.copy(loading = false, route = AppRoute.LOGIN, noticeMessage = saved.message, errorMessage = null) } }
            .onFailure { err -> _state.update { it.copy(loading = false, errorMessage = err.message ?: "Could not update password") } }
    }

}

/*
 * Finishes face-based password recovery: after checking length and confirmation, it uses the
 * recovery id and access token that runRequestPasswordRecovery stored in state, and on success
 * sends the user back to the login screen.
 */
package pk.brinozo.app

import kotlinx.coroutines.flow.update

internal suspend fun ShcbaAppViewModel.runCompleteFacePasswordRecovery(newPassword: String, confirmPassword: String) {
    if (newPassword.length < 10) {
        _state.update { it.copy(error = "Password must be at least 10 characters.") }
        return
    }
    if (newPassword != confirmPassword) {
        _state.update { it.copy(error = "Passwords do not match.") }
        return
    }
    // If the saved result, its recovery id or its access token is null, the function returns
    // silently, with no error shown and busy left unchanged.
    val recovery = _state.value.passwordRecoveryResult ?: return
    val recoveryId = recovery.recoveryId ?: return
    val accessToken = recovery.accessToken ?: return
    _state.update { it.copy(busy = true, error = null) }
    repository.completeFacePasswordRecovery(recoveryId, accessToken, newPassword)
        .onSuccess {
            _state.update {
                it.copy(
                    route = AppRoute.LOGIN,
                    passwordRecoveryResult = null,
                    passwordRecoveryStatus = null,
                    busy = false,
                    message = "Password changed. Log in with your new password.",
                )
            }
        }
        .onFailure { error ->
            _state.update { it.copy(busy = false, error = error.message ?: "Could not change password") }
        }
}

/*
 * Checks a requested password change locally, then sends it to the repository and reports the
 * outcome through the shared state.
 */
package pk.brinozo.app

import kotlinx.coroutines.flow.update

internal suspend fun ShcbaAppViewModel.runChangePassword(current: String, next: String, confirm: String) {
    // Either failing check stops here, so the repository is never called.
    if (next.length < PASSWORD_MIN_LENGTH || next != confirm) {
        _state.update { it.copy(error = "New passwords must match and contain at least 8 characters.") }
        return
    }
    repository.changePassword(current, next)
        .onSuccess { _state.update { it.copy(message = "Password updated.", error = null) } }
        .onFailure { error -> _state.update { it.copy(error = error.message) } }
}

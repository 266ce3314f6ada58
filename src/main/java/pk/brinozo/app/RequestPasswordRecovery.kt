/*
 * Starts password recovery for a membership number over the given channel and picks the next
 * screen from the reply: the face recovery screen only when the server asks for a face check and
 * supplies both ids, otherwise the general recovery screen.
 */
package pk.brinozo.app

import kotlinx.coroutines.flow.update

internal suspend fun ShcbaAppViewModel.runRequestPasswordRecovery(membershipNumber: String, channel: String) {
    if (membershipNumber.isBlank()) {
        _state.update { it.copy(error = "Enter your membership number.") }
        return
    }
    _state.update { it.copy(busy = true, message = null, error = null) }
    repository.requestPasswordRecovery(membershipNumber.trim(), channel)
        .onSuccess { result ->
            val nextRoute = when {
                // Non-blank checks here ensure runCompleteFacePasswordRecovery finds both values
                // in state; for example, FACE_REQUIRED with a blank token falls through to
                // PASSWORD_RECOVERY.
                result.status == "FACE_REQUIRED" && result.recoveryId.isNullOrBlank().not() && result.accessToken.isNullOrBlank().not() -> {
                    AppRoute.PASSWORD_RECOVERY_FACE
                }
                else -> AppRoute.PASSWORD_RECOVERY
            }
            _state.update {
                it.copy(
                    route = nextRoute,
                    passwordRecoveryResult = result,
                    busy = false,
                    message = result.message,
                )
            }
        }
        .onFailure { error ->
            _state.update { it.copy(busy = false, error = error.message ?: "Could not start password recovery") }
        }
}

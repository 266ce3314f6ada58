/*
 * Verifies an identity card number against a live selfie through the repository and reports the
 * outcome through state updates. Checks run in order (version gate, digit count, selfie file),
 * then the state is marked busy, the repository is called, and a new captcha is requested whatever
 * the result. The finally block deletes the selfie on every path, including early returns.
 */
package pk.brinozo.app

import java.io.File
import kotlinx.coroutines.flow.update

internal suspend fun ShcbaAppViewModel.runVerifyIdentity(
    selfiePath: String,
    identityNumber: String,
    captchaAnswer: String,
) {
    val selfieCapture = File(selfiePath)
    try {
        // A false result ends the function here, but the selfie is still deleted.
        if (!refreshAppVersionGate(showFailure = true)) return
        // Non-digits are stripped, so "12345-6789012-3" becomes 13 digits and passes the 7..20
        // check.
        val normalizedIdentity = identityNumber.filter { it.isDigit() }
        if (normalizedIdentity.length !in 7..20) {
            _state.update { it.copy(identityVerificationResult = null, error = "Enter a valid identity card number.") }
            return
        }
        // A missing or zero-byte selfie file is rejected.
        if (!selfieCapture.exists() || selfieCapture.length() <= 0L) {
            _state.update { it.copy(identityVerificationResult = null, error = "Complete the live face check before verifying.") }
            return
        }
        // The earlier result, message and error are cleared so stale values do not show while the
        // call runs.
        _state.update { it.copy(identityVerificationResult = null, busy = true, message = null, error = null) }
        val token = _state.value.captchaChallenge?.token.orEmpty()
        repository.verifyIdentity(
            identityNumber = normalizedIdentity,
            liveSelfie = selfieCapture,
            livenessPassed = true,
            captchaToken = token,
            captchaAnswer = captchaAnswer,
        )
            .onSuccess { result ->
                _state.update { it.copy(identityVerificationResult = result, busy = false, error = null) }
                // A new captcha is requested after both success and failure, so the next attempt
                // reads a fresh token.
                refreshCaptcha("VERIFY")
            }
            .onFailure { error ->
                _state.update {
                    it.copy(
                        identityVerificationResult = null,
                        busy = false,
                        error = error.message ?: "Identity could not be verified.",
                    )
                }
                refreshCaptcha("VERIFY")
            }
    } finally {
        // The captured selfie is removed whatever the outcome; a failed delete is ignored.
        runCatching { selfieCapture.delete() }
    }
}

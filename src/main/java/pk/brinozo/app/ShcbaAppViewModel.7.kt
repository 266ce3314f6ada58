package pk.brinozo.app

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pk.brinozo.model.RegistrationAttemptUpdate
import pk.brinozo.model.RegistrationReceipt
import pk.brinozo.model.VerificationState
import pk.brinozo.portal.PortalRepository

class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PortalRepository(application)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val authPrefs = application.getSharedPreferences("pinshcba_portal_auth", Context.MODE_PRIVATE)
    private val attemptPrefs = application.getSharedPreferences("pinshcba_attempt_queue", Context.MODE_PRIVATE)
    private val filesDir = File(application.filesDir, "verifyid")
    private val pendingReceiptFile = File(filesDir, "pending_registration_receipt.json")
    /**
     * Generated once and stored, so the same id is reported on every launch until app data is
     * cleared.
     */
    private val deviceInstallId: String = authPrefs.getString("device_install_id", null)
        ?: UUID.randomUUID().toString().also { authPrefs.edit().putString("device_install_id", it).apply() }
    private val _state = MutableStateFlow(ShcbaAppState())
    val state: StateFlow<ShcbaAppState> = _state

    /**
     * onUrl runs only on success; failures surface as the state error.
     */
    fun startAnnualFeePayment(year: Int, onUrl: (String) -> Unit): Job = viewModelScope.launch {
        repository.startAnnualFeePayment(year)
            .onSuccess(onUrl)
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    fun clearNotice() {
        _state.update { it.copy(notice = null, error = null) }
    }

    private fun persistPendingRegistrationReceipt(receipt: RegistrationReceipt) {
        // Write failures are ignored; the receipt then exists only in memory.
        runCatching { pendingReceiptFile.writeText(json.encodeToString(receipt)) }
    }

    private fun restorePendingRegistrationReceipt() {
        if (!pendingReceiptFile.exists()) return
        runCatching { json.decodeFromString<RegistrationReceipt>(pendingReceiptFile.readText()) }
            .onSuccess { receipt -> _state.update { it.copy(receipt = receipt) } }
            // An unreadable receipt file is discarded
            .onFailure { pendingReceiptFile.delete() }
    }

    private fun trackAttempt(
        stage: String,
        status: String = "IN_PROGRESS",
        lastError: String? = null,
        verification: VerificationState? = null
    ) {
        val snapshot = _state.value
        val attemptId = snapshot.draft.registrationAttemptId
        // Without an attempt id nothing is queued or reported.
        if (attemptId.isBlank()) return
        val verificationData = verification?.document?.data
        // Values from the verification document take precedence over the draft fields.
        val identity = verificationData?.cnicNumber ?: snapshot.draft.identityNumber
        val applicant = verificationData?.name ?: snapshot.draft.applicantName
        val update = RegistrationAttemptUpdate(
            attemptId,
            stage,
            status,
            snapshot.registrationStep.name.takeIf { snapshot.route == AppRoute.REGISTRATION },
            applicant.trim().takeIf { it.isNotBlank() },
            // Only the last four digits of the identity number are reported
            identity.filter { it.isDigit() }.takeLast(4).takeIf { it.isNotBlank() },
            snapshot.draft.city.trim().takeIf { it.isNotBlank() },
            verification?.frontPath != null || snapshot.draft.frontImagePath != null,
            verification?.backPath != null || snapshot.draft.backImagePath != null,
            verification?.document != null || snapshot.draft.identityNumber.isNotBlank(),
            verification?.livenessPassed == true || snapshot.draft.livenessPassed,
            !snapshot.portalConfig.nadraEnabled || snapshot.draft.nadraVerified,
            verification?.faceMatchAttempts ?: 0,
            lastError?.take(1000),
            "0.9.59-r1-legacy-captcha-compile-fix",
            deviceInstallId,
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        )
        queueAttemptUpdate(update)
    }

    private fun queueAttemptUpdate(update: RegistrationAttemptUpdate) {
        // One key per attempt, so a newer update for the same attempt replaces an older one still
        // waiting.
        val key = "pending_attempt_${update.attemptId}"
        val encoded = json.encodeToString(update)
        // The update is stored before it is sent, so it stays queued if the request fails or the
        // process ends, and is resent by flushPendingAttemptUpdates.
        attemptPrefs.edit().putString(key, encoded).apply()
        viewModelScope.launch {
            repository.updateRegistrationAttempt(update).onSuccess {
                // Drop the queued entry only if it has not been replaced by a newer update
                if (attemptPrefs.getString(key, null) == encoded) {
                    attemptPrefs.edit().remove(key).apply()
                }
            }
        }
    }

    private fun flushPendingAttemptUpdates() {
        attemptPrefs.all.filterKeys { it.startsWith("pending_attempt_") }.forEach { (key, value) ->
            val encoded = value as? String ?: return@forEach
            val update = runCatching { json.decodeFromString<RegistrationAttemptUpdate>(encoded) }.getOrNull()
            // Entries that cannot be decoded are removed so they are not retried on every flush.
            if (update == null) {
                attemptPrefs.edit().remove(key).apply()
                return@forEach
            }
            viewModelScope.launch {
                repository.updateRegistrationAttempt(update).onSuccess {
                    // A newer update written under this key while the request ran is kept.
                    if (attemptPrefs.getString(key, null) == encoded) {
                        attemptPrefs.edit().remove(key).apply()
                    }
                }
            }
        }
    }

    private fun loadPortalConfig() = viewModelScope.launch {
        refreshAppVersionGate(showFailure = false)
    }
}

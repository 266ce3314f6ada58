package pk.brinozo.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pk.brinozo.BuildConfig
import pk.brinozo.portal.PortalRepository

class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(ShcbaAppState())
    val state: StateFlow<ShcbaAppState> = _state.asStateFlow()

    private val repository = PortalRepository(SdkRegistrationReceiptRepository(
        application,
        pk.brinozo.registration.EncryptedSdkRegistrationStore(
            application,
            useStrongBigBox = SDK_USE_STRONGBOX,
        ),
    ))
    private val pendingReceiptFile = File(application.filesDir, "pending_registration_receipt.json")

    fun refreshRegistrationStatus() = viewModelScope.launch {
        // Only a receipt already held in state is refreshed; with none, nothing is fetched.
        val receipt = _state.value.registrationReceipt ?: return@launch
        // A receipt without a status token falls back to lookup by application id alone; otherwise
        // the token-bearing status call is used.
        val status = if (receipt.statusToken.isBlank()) {
            repository.lookupRegistrationStatus(receipt.applicationId)
        } else {
            repository.registrationStatus(receipt.applicationId, receipt.statusToken)
        }
        status.onSuccess { result ->
            if (result.status == "DELETED") {
                // A deleted registration also drops the saved receipt file, and the state returns
                // to the welcome screen with the server message or a default one.
                pendingReceiptFile.delete()
                _state.update {
                    it.copy(
                        registrationReceipt = null,
                        registrationStatus = null,
                        route = AppRoute.WELCOME,
                        message = result.message.ifBlank {
                            "This registration is no longer active. You may begin a new registration."
                        },
                        error = null,
                    )
                }
            } else {
                _state.update { it.copy(registrationStatus = result, error = null) }
            }
        }.onFailure { error ->
            _state.update {
                // On failure the previous receipt and status stay in place; only the error is
                // recorded.
                it.copy(error = error.message
                    ?: "Could not refresh application status. We will try again automatically.")
            }
        }
    }

    fun lookupRegistrationStatus(query: String) = viewModelScope.launch {
        // The busy flag stops a second request from starting while one is running.
        if (_state.value.busy) return@launch
        _state.update { it.copy(busy = true, message = "Checking registration status…") }
        // A successful lookup replaces any local receipt: the file is removed and the receipt
        // cleared, leaving only the looked-up status.
        repository.lookupRegistrationStatus(query).onSuccess { status ->
            pendingReceiptFile.delete()
            _state.update { it.copy(
                busy = false,
                registrationReceipt = null,
                registrationStatus = status,
                route = AppRoute.REGISTRATION_STATUS,
                message = null,
            ) }
        }.onFailure { error ->
            _state.update { it.copy(
                busy = false,
                route = AppRoute.WELCOME,
                message = error.message ?: "Registration status is unavailable right now.",
            ) }
        }
    }

    fun goHomeFromRegistrationStatus() = _state.update {
        it.copy(route = AppRoute.WELCOME, error = null)
    }

    fun openLoginAfterApproval() {
        val status = _state.value.registrationStatus
        if (status?.status == "APPROVED") openLogin()
    }

    fun dismissFinalRegistrationOutcome() {
        val status = _state.value.registrationStatus ?: return
        // Only final outcomes can be dismissed; any other status leaves the state unchanged.
        if (status.status !in setOf(
                "REJECTED",
                "CANCELLED",
                "DELETED",
            )) return
        pendingReceiptFile.delete()
        _state.update { it.copy(
            route = AppRoute.WELCOME,
            registrationReceipt = null,
            registrationStatus = null,
            message = null,
            error = null,
        ) }
    }

    @Suppress("unused")
    fun previewMemberDashboard() {
        if (!BuildConfig.DEBUG) return
        login("YOUR_DEMO_LOGIN_ID", "YOUR_DEMO_PASSWORD", false, "")
    }

    fun setMemberSection(section: MemberSection) {
        _state.update { it.copy(section = section, message = null, error = null) }
        // Message and error are cleared before the section's data loads; sections not listed load
        // nothing.
        when (section) {
            MemberSection.PAYMENTS -> loadPayments()
            MemberSection.LOGIN_HISTORY -> loadLoginHistory()
            MemberSection.CERTIFICATES -> loadCertificates()
            MemberSection.ANNOUNCEMENTS -> loadAnnouncements()
            else -> Unit
        }
    }

    /**
     * Resets the whole state to defaults, clearing member data, receipt and status in memory; the
     * receipt file on disk is not touched.
     */
    fun logout() { _state.update { ShcbaAppState(route = AppRoute.WELCOME) } }

    fun searchMembers(query: String) = viewModelScope.launch {
        if (_state.value.busy) return@launch
        // Earlier results are cleared before the request, so a failed search shows an empty list.
        _state.update { it.copy(busy = true, message = "Searching members…", searchResults = emptyList()) }
        val response = repository.searchMembers(query)
        _state.update {
            if (response.isSuccess) {
                it.copy(busy = false, message = null, searchResults = response.getOrThrow())
            } else {
                it.copy(
                    busy = false,
                    message = response.exceptionOrNull()?.message ?: "Search failed",
                )
            }
        }
    }

    fun addCertificate(uri: Uri, title: String) = viewModelScope.launch {
        val app = getApplication<Application>()
        // The name is the text after the last slash, capped at its final 120 characters;
        // "docs/transcript.pdf" gives "transcript.pdf".
        val displayName = uri.lastPathSegment?.substringAfterLast('/')?.takeLast(120)
            ?: "certificate_${System.currentTimeMillis()}.bin"
        // The millisecond prefix keeps copies with the same name apart.
        val target = File(File(app.filesDir, "pending_certificates"), "${System.currentTimeMillis()}_$displayName")
        val copied = runCatching {
            target.parentFile?.mkdirs()
            // A null stream becomes an error handled like a failed copy, and no upload starts.
            app.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Could not open selected certificate")
            target
        }.getOrElse { error ->
            _state.update { it.copy(error = error.message ?: "Could not read certificate") }
            return@launch
        }
        _state.update { it.copy(uploading = true, error = null) }
        val result = repository.uploadCertificate(title.ifBlank { "Academic Certificate" }, copied)
        result.onSuccess { certificate ->
            runCatching { copied.delete() }
            _state.update {
                // The new certificate goes first in the list.
                it.copy(uploading = false, message = "Certificate uploaded.", certificates = listOf(certificate) + it.certificates)
            }
        }.onFailure { error -> _state.update { it.copy(uploading = false, error = error.message) } }
    }

    fun changePassword(current: String, next: String, confirm: String) = viewModelScope.launch {
        if (current.isBlank() || next.isBlank()) {
            _state.update { it.copy(message = "Please fill in all password fields") }
            return@launch
        }
        if (next != confirm) {
            _state.update { it.copy(message = "New passwords do not match") }
            return@launch
        }
        _state.update { it.copy(busy = true, message = null) }
        repository.changePassword(current, next).onSuccess {
            _state.update { s -> s.copy(busy = false, message = "Password changed successfully") }
        }.onFailure { e -> _state.update { s -> s.copy(busy = false, message = e.message ?: "Could not change password") } }
    }
}

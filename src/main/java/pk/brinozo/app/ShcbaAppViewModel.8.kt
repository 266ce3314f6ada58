package pk.brinozo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pk.brinozo.model.GeographyCatalog
import pk.brinozo.portal.PortalRepository

class ShcbaAppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PortalRepository(application) { allow, host -> setDohEnabled(application, allow, host) }
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val geographyFile = File(application.cacheDir, "portal-hierarchy-compact.json")
    private val _state = MutableStateFlow(ShcbaAppState(route = AppRoute.POWER_PROOF, message = "Checking approved SHCBA network routes..."))
    val state: StateFlow<ShcbaAppState> = _state.asStateFlow()

    fun recheckAppVersion() = viewModelScope.launch {
        if (refreshAppVersionGate(showFailure = true)) {
            // A stored receipt sends the user back to the submitted screen and refreshes its
            // status.
            val nextRoute = if (_state.value.registrationReceipt != null) AppRoute.SUBMITTED else AppRoute.WELCOME
            _state.update { it.copy(route = nextRoute, message = "App version verified. You are using the current SHCBA Member app.", error = null) }
            if (nextRoute == AppRoute.SUBMITTED) refreshRegistrationStatus()
        }
    }

    private suspend fun refreshAppVersionGate(showFailure: Boolean): Boolean {
        return repository.appConfig().fold(
            onSuccess = { config ->
                val latestCode = config.latestAppVersionCode
                val latestName = config.latestAppVersion
                val updateRequired = when {
                    // An update is forced only when the published code is greater than 78. A code,
                    // when present, always decides, and the name is then ignored.
                    latestCode != null -> 78 < latestCode
                    !latestName.isNullOrBlank() -> remoteVersionIsNewer(latestName, "0.9.59-r1-legacy-captcha-compile-fix")
                    else -> false
                }
                val verified = latestCode != null || latestName.isNullOrBlank().not()
                val releaseNotice = if (verified) null else "No active SHCBA Member app release is published by the portal."
                val latestLabel = latestName ?: latestCode?.toString() ?: "the latest release"
                _state.update { state ->
                    state.copy(
                        config = config,
                        appVersionVerified = verified && !updateRequired,
                        updateRequired = updateRequired,
                        releaseNotice = releaseNotice,
                        route = if (updateRequired) AppRoute.UPDATE_REQUIRED else state.route,
                        message = if (updateRequired) "Update required: $latestLabel" else state.message,
                        error = if (updateRequired) null else state.error,
                    )
                }
                if (!verified && showFailure) {
                    _state.update { it.copy(error = "The portal has not published a current app version. Please try again shortly.") }
                }
                verified && !updateRequired
            },
            onFailure = { throwable ->
                val message = "The app could not verify the current SHCBA release. Check your internet connection and try again."
                _state.update {
                    // On failure the route and updateRequired keep their values, and the error
                    // text appears only when showFailure is set.
                    it.copy(
                        appVersionVerified = false,
                        releaseNotice = throwable.message ?: message,
                        error = if (showFailure) message else it.error,
                    )
                }
                false
            },
        )
    }

    // Compares the first dotted numeric version found in each string; missing parts count as zero.
    private fun remoteVersionIsNewer(remote: String, local: String): Boolean {
        // Takes only the first dotted run of digits. "0.9.59-r1-legacy-captcha-compile-fix" gives
        // [0, 9, 59]; a string without such a run gives an empty list.
        fun parts(value: String) = Regex("""\d+(?:\.\d+)+""").find(value)?.value?.split('.')?.mapNotNull { it.toIntOrNull() }.orEmpty()
        val remoteParts = parts(remote)
        val localParts = parts(local)
        // If either side cannot be parsed, no update is forced.
        if (remoteParts.isEmpty() || localParts.isEmpty()) return false
        val max = maxOf(remoteParts.size, localParts.size)
        for (index in 0 until max) {
            val r = remoteParts.getOrElse(index) { 0 }
            val l = localParts.getOrElse(index) { 0 }
            if (r != l) return r > l
        }
        return false
    }

    fun refreshGeography(): Job = loadGeography()

    private fun loadGeography(): Job = viewModelScope.launch {
        repository.geography().onSuccess { geography ->
            if (geography.options.isNotEmpty()) {
                _state.update { it.copy(geography = geography) }
                // A failed cache write is ignored, and the state already holds the new catalog.
                runCatching { geographyFile.writeText(json.encodeToString(geography)) }
            }
        }
    }

    private fun restoreGeographyCache() {
        if (!geographyFile.exists()) return
        // An unreadable or undecodable cache leaves the state unchanged.
        runCatching {
            json.decodeFromString<GeographyCatalog>(geographyFile.readText())
        }.onSuccess { geography ->
            if (geography.options.isNotEmpty()) _state.update { it.copy(geography = geography) }
        }
    }

    /**
     * Each load runs in its own coroutine and updates the state only on success, so one failure
     * leaves the other lists untouched.
     */
    private fun refreshMemberData() {
        loadAnnouncements()
        loadPayments()
        loadCertificates()
        loadLoginHistory()
    }

    private fun loadAnnouncements(): Job = viewModelScope.launch {
        repository.announcements().onSuccess { items -> _state.update { it.copy(announcements = items) } }
    }

    private fun loadPayments(): Job = viewModelScope.launch {
        repository.paymentHistory().onSuccess { items -> _state.update { it.copy(payments = items) } }
    }

}

/*
 * Drives an identity-card verification flow in steps: consent with a typed card number, front and
 * back capture, document analysis and address review, a number and field check, a liveness selfie,
 * then a face comparison against the portrait taken from the card. Each public method changes the
 * single VerificationState through update and copy, and screens read it from the exposed
 * StateFlow. Captured images and the parsed record are copied into
 * filesDir/verification_records/<consentSessionId>, so a session id must exist before capture.
 * Analysis needs both image paths, and comparison needs the portrait bitmap held here. Data from
 * the last analysis is kept and passed into the next analysis after a rescan.
 */
package pk.brinozo

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import pk.brinozo.document.DocumentAnalyzer
import pk.brinozo.face.SFaceMatcher
import pk.brinozo.model.CnicData
import pk.brinozo.model.NadraStatus
import pk.brinozo.model.VerificationState

class VerificationViewModel(application: Application) : AndroidViewModel(application) {
    private val documentAnalyzer = DocumentAnalyzer(application)
    private val faceMatcher = SFaceMatcher(application)
    /**
     * Pretty printing and encodeDefaults make document.json also list fields that still hold their
     * default values.
     */
    private val recordJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    private val _state = MutableStateFlow(VerificationState())
    val state: StateFlow<VerificationState> = _state.asStateFlow()

    /**
     * Portrait cut from the card by the analyzer and owned here; it is recycled on rescan,
     * startOver and onCleared. continueToLiveness and compareAndVerify both refuse to go on
     * without it.
     */
    private var idPortrait: Bitmap? = null
    /**
     * Stops beginFaceComparison from launching a second comparison for the same selfie;
     * onLivenessCaptured, retryFaceVerification and startOver reset it.
     */
    private var comparisonStarted = false
    // The analysis or comparison in flight, cancelled by startOver so it cannot write into the new session.
    private var runningJob: Job? = null
    /**
     * Data from the last successful analysis, passed to the analyzer on the next run so a rescan
     * of one side can build on what the other side already gave; recaptureDocuments sets it to
     * null.
     */
    private var previousDataForRecapture: CnicData? = null
    /**
     * Names the session folder for stored images and document.json; acceptConsent and startOver
     * replace it, so each consent writes into its own folder.
     */
    private var consentSessionId = UUID.randomUUID().toString()

    init {
        // Runs once per view model, deleting session folders whose last-modified time is more than
        // seven days old.
        cleanupOldDocumentRecords(retentionDays = 7)
    }

    fun acceptConsent(identityNumber: String) {
        // Only digits count, so "35202-1234567-1" becomes "3520212345671", 13 digits, which is
        // inside 7..20; a number outside that range leaves the step unchanged and only sets the
        // error.
        val normalizedIdentity = identityNumber.filter { it.isDigit() }
        if (normalizedIdentity.length !in 7..20) {
            _state.update {
                it.copy(
                    error = "Enter your CNIC/NICOP/POC number before scanning the card."
                )
            }
            return
        }

        // A fresh session id is made before moving to SCAN_FRONT, so images from an earlier
        // consent are not overwritten.
        consentSessionId = UUID.randomUUID().toString()
        _state.update {
            it.copy(
                step = VerificationState.Step.SCAN_FRONT,
                consentGiven = true,
                enteredIdentityNumber = normalizedIdentity,
                error = null,
            )
        }
    }

    fun onFrontCaptured(path: String) {
        // A copy failure, such as a missing or empty capture, keeps the current step and only
        // reports the error.
        runCatching { persistDocumentImage(path, "front") }
            .onSuccess { persistedPath ->
                _state.update {
                    // A new front image makes any earlier analysis and portrait preview stale, so
                    // both are cleared while backPath is kept.
                    it.copy(
                        step = VerificationState.Step.SCAN_FRONT_COMPLETE,
                        frontPath = persistedPath,
                        idPortraitPreview = null,
                        document = null,
                        error = null,
                        analyzing = false,
                    )
                }
            }
            .onFailure { error ->
                _state.update {
                    it.copy(error = "Could not store front image: ${error.message ?: "storage error"}")
                }
            }
    }

    fun continueAfterFrontComplete() {
        val current = _state.value
        // Without a stored front there is nothing to analyze, so the flow returns to front
        // scanning.
        if (current.frontPath == null) {
            _state.update {
                it.copy(
                    step = VerificationState.Step.SCAN_FRONT,
                    error = "Front image is missing. Please scan the front again.",
                )
            }
            return
        }

        if (current.backPath != null) {
            // Retake-one-side flows already have the opposite side. Continue
            // to analysis immediately instead of forcing that side to be rescanned.
            _state.update {
                it.copy(
                    error = null,
                    analyzing = true,
                )
            }
            // The job is kept so startOver can cancel it before it writes into a reset state.
            runningJob = analyzeDocument()
        } else {
            _state.update {
                it.copy(
                    step = VerificationState.Step.SCAN_BACK,
                    error = null,
                )
            }
        }
    }

    fun onBackCaptured(path: String) {
        runCatching { persistDocumentImage(path, "back") }
            .onSuccess { persistedPath ->
                _state.update {
                    it.copy(
                        step = VerificationState.Step.SCAN_BACK_COMPLETE,
                        backPath = persistedPath,
                        idPortraitPreview = null,
                        document = null,
                        error = null,
                        analyzing = false,
                    )
                }
            }
            .onFailure { error ->
                _state.update {
                    it.copy(error = "Could not store back image: ${error.message ?: "storage error"}")
                }
            }
    }

    fun continueAfterBackComplete() {
        val current = _state.value
        // Back is checked before front; when both are missing the user is sent to scan the back
        // first.
        if (current.backPath == null) {
            _state.update {
                it.copy(
                    step = VerificationState.Step.SCAN_BACK,
                    error = "Back image is missing. Please scan the back again.",
                )
            }
            return
        }
        if (current.frontPath == null) {
            _state.update {
                it.copy(
                    step = VerificationState.Step.SCAN_FRONT,
                    error = "Front image is missing. Please scan the front again.",
                )
            }
            return
        }

        _state.update {
            it.copy(
                error = null,
                analyzing = true,
            )
        }
        runningJob = analyzeDocument()
    }

    /**
     * Paths are read when the coroutine runs, not when it is launched; if either is null it ends
     * without changing state.
     */
    private fun analyzeDocument(): Job = viewModelScope.launch {
        val current = _state.value
        val front = current.frontPath ?: return@launch
        val back = current.backPath ?: return@launch
        // The analyzer returns the analysis and the portrait as a pair, which is destructured
        // here; any exception thrown by analyze ends in onFailure with its message.
        runCatching { documentAnalyzer.analyze(front, back, previousDataForRecapture) }
            .onSuccess { (analysis, portrait) ->
                previousDataForRecapture = analysis.data
                idPortrait = portrait
                // A failure to write document.json does not undo the analysis: the step still
                // moves to DOCUMENT_REVIEW and the message is shown as the error.
                val persistenceError = runCatching { persistDocumentData(analysis.data) }
                    .exceptionOrNull()
                    ?.message
                    ?.let { message ->
                        "Document was analyzed, but the English structured record could not be stored: $message"
                    }
                _state.update {
                    it.copy(
                        step = VerificationState.Step.DOCUMENT_REVIEW,
                        idPortraitPreview = portrait,
                        document = analysis,
                        error = persistenceError,
                        analyzing = false,
                    )
                }
            }
            .onFailure { error ->
                _state.update {
                    it.copy(
                        error = error.message ?: "Document analysis failed",
                        analyzing = false,
                    )
                }
            }
    }

    /**
     * Rescans only the front: the back path stays in state, so continueAfterFrontComplete goes
     * straight to analysis once the new front is stored.
     */
    fun recaptureFront() {
        val current = _state.value
        // The current analysis wins; if there is none, such as after a failed analysis, the older
        // hint data is kept.
        previousDataForRecapture = current.document?.data ?: previousDataForRecapture
        // Delete failures are ignored; a stale file would be overwritten anyway, because each side
        // is stored under the fixed name front.jpg or back.jpg.
        current.frontPath?.let { path -> runCatching { File(path).delete() } }
        // The stored record no longer matches the images, so it is removed until the next analysis
        // writes a new one.
        invalidateStructuredDocumentRecord()
        recycleDocumentPortrait()
        _state.update {
            it.copy(
                step = VerificationState.Step.SCAN_FRONT,
                frontPath = null,
                backPath = current.backPath,
                idPortraitPreview = null,
                document = null,
                error = null,
                analyzing = false,
            )
        }
    }

    /**
     * Mirror of recaptureFront: the front path is kept, so continueAfterBackComplete analyzes as
     * soon as a new back is stored.
     */
    fun recaptureBack() {
        val current = _state.value
        previousDataForRecapture = current.document?.data ?: previousDataForRecapture
        current.backPath?.let { path -> runCatching { File(path).delete() } }
        invalidateStructuredDocumentRecord()
        recycleDocumentPortrait()
        _state.update {
            it.copy(
                step = VerificationState.Step.SCAN_BACK,
                frontPath = current.frontPath,
                backPath = null,
                idPortraitPreview = null,
                document = null,
                error = null,
                analyzing = false,
            )
        }
    }

    fun recaptureDocuments() {
        val current = _state.value
        // A full rescan starts analysis without any earlier data to build on.
        previousDataForRecapture = null
        listOfNotNull(current.frontPath, current.backPath).forEach { path ->
            runCatching { File(path).delete() }
        }
        invalidateStructuredDocumentRecord()
        recycleDocumentPortrait()
        _state.update {
            it.copy(
                step = VerificationState.Step.SCAN_FRONT,
                frontPath = null,
                backPath = null,
                idPortraitPreview = null,
                document = null,
                error = null,
                analyzing = false,
            )
        }
    }

    /**
     * Only the JSON record is deleted here; each caller deletes the image files it discards.
     */
    private fun invalidateStructuredDocumentRecord() {
        runCatching {
            File(getApplication<Application>().filesDir, "verification_records/$consentSessionId/document.json").delete()
        }
    }

    private fun recycleDocumentPortrait() {
        // The isRecycled check avoids recycling a bitmap twice.
        idPortrait?.let { portrait -> if (!portrait.isRecycled) portrait.recycle() }
        idPortrait = null
    }

    /** Records user correction/confirmation for the two address fields only. */
    fun updateAddresses(presentAddress: String, permanentAddress: String) {
        val current = _state.value
        // Without an analyzed document there are no fields to change, so the call does nothing.
        val analysis = current.document ?: return
        val present = presentAddress.normalized()
        val permanent = permanentAddress.normalized()
        val updatedData = analysis.data.copy(
            presentAddress = present,
            permanentAddress = permanent,
            fieldConfidence = buildMap {
                putAll(analysis.data.fieldConfidence)
                if (present != null) put("presentAddress", 100) else remove("presentAddress")
                if (permanent != null) put("permanentAddress", 100) else remove("permanentAddress")
            },
            parserWarnings = analysis.data.parserWarnings.filterNot {
                it.contains("Present Address", ignoreCase = true) || it.contains("Permanent Address", ignoreCase = true)
            },
        )
        // Extraction notes for both addresses are removed, and a review note is added only for an
        // address whose value changed. distinct keeps a note from repeating when the same address
        // is edited again.
        val updatedNotes = analysis.notes
            .filterNot {
                it.contains("Present Address was not confidently extracted", ignoreCase = true) ||
                    it.contains("Permanent Address was not confidently extracted", ignoreCase = true)
            }
            .let { notes ->
                buildList {
                    addAll(notes)
                    if (present != analysis.data.presentAddress) add("Present Address reviewed/edited by user.")
                    if (permanent != analysis.data.permanentAddress) add("Permanent Address reviewed/edited by user.")
                }.distinct()
            }
        val updatedAnalysis = analysis.copy(data = updatedData, notes = updatedNotes)
        // The edited data is saved over document.json; if that fails, the in-memory changes still
        // apply and only the error is set.
        val persistenceError = runCatching { persistDocumentData(updatedData) }
            .exceptionOrNull()
            ?.message
            ?.let { message ->
                "Address changes were applied in the app, but could not be saved: $message"
            }
        _state.update {
            it.copy(
                document = updatedAnalysis,
                error = persistenceError,
            )
        }
    }

    /**
     * Collapses whitespace runs to one space and trims, so "  House 5\n  Street 2 " becomes "House
     * 5 Street 2"; input that is blank gives null.
     */
    private fun String.normalized(): String? = replace(Regex("\\s+"), " ").trim().ifBlank { null }

    /**
     * Checks run in a fixed order and only the first failure is reported; the step changes to
     * LIVENESS only when every check passes.
     */
    fun continueToLiveness() {
        val current = _state.value
        val document = current.document
        // Digits are compared on both sides, so a typed "3520212345671" matches a card read as
        // "35202-1234567-1"; with no document the card number is empty and the mismatch error is
        // shown.
        val cnic = document?.data?.cnicNumber.orEmpty().filter { it.isDigit() }
        val entered = current.enteredIdentityNumber.filter { it.isDigit() }
        if (entered.isBlank() || cnic.isBlank() || entered != cnic) {
            _state.update {
                it.copy(
                    error = "The CNIC/NICOP/POC number read from the identity card does not match the number you entered. Registration cannot continue. Check the number or rescan the card.",
                )
            }
        } else if (document?.data?.name.isNullOrBlank()) {
            _state.update {
                it.copy(error = "Applicant name is required from the identity document. Please rescan the FRONT of the card until the name is captured clearly.")
            }
        } else if (document?.data?.fatherOrHusbandName.isNullOrBlank()) {
            _state.update {
                it.copy(error = "Father's / husband's name is required from the identity document. Please rescan the FRONT of the card until the field is captured clearly.")
            }
        } else if (document?.captureRequirementsPassed != true) {
            _state.update {
                it.copy(error = "All required identity fields must be captured before registration can continue. Please recapture only the side that contains the missing or unclear field.")
            }
        } else if (idPortrait == null) {
            _state.update { it.copy(error = "A usable document portrait is required before face verification.") }
        } else {
            _state.update { it.copy(step = VerificationState.Step.LIVENESS, error = null) }
        }
    }

    /**
     * This only moves to FACE_COMPARISON with busy set; the comparison itself starts when
     * beginFaceComparison is called.
     */
    fun onLivenessCaptured(selfiePath: String) {
        comparisonStarted = false
        _state.update {
            it.copy(
                step = VerificationState.Step.FACE_COMPARISON,
                selfiePath = selfiePath,
                livenessPassed = true,
                busy = true,
                error = null,
                analyzing = false,
            )
        }
    }

    fun beginFaceComparison() {
        val current = _state.value
        val path = current.selfiePath ?: return
        // Calls for another step, or repeated calls after one has started, are ignored.
        if (current.step != VerificationState.Step.FACE_COMPARISON || comparisonStarted) return
        comparisonStarted = true
        // The outer job is stored first so startOver can cancel it during the delay, which stops
        // the comparison from being launched. The inner job then replaces it, since it is launched
        // in viewModelScope and not as a child of the outer job.
        runningJob = viewModelScope.launch {
            // Short pause before the comparison starts.
            delay(250)
            runningJob = compareAndVerify(path)
        }
    }

    private fun compareAndVerify(selfiePath: String): Job = viewModelScope.launch {
        // Without a portrait the flow ends at RESULT with an error rather than staying busy.
        val portrait = idPortrait ?: run {
            _state.update {
                it.copy(
                    step = VerificationState.Step.RESULT,
                    busy = false,
                    error = "ID portrait is missing",
                    analyzing = false,
                )
            }
            return@launch
        }
        // A thrown comparison error also ends at RESULT, and the attempt counter is not increased.
        val faceResult = runCatching { faceMatcher.compare(portrait, selfiePath) }
            .getOrElse { error ->
                _state.update {
                    it.copy(
                        step = VerificationState.Step.RESULT,
                        busy = false,
                        error = error.message ?: "Face comparison failed",
                        analyzing = false,
                    )
                }
                return@launch
            }
        // Only comparisons that return a result count toward MAX_FACE_MATCH_ATTEMPTS.
        _state.update {
            it.copy(
                faceMatch = faceResult,
                faceMatchAttempts = it.faceMatchAttempts + 1,
            )
        }

        // NADRA verification is not configured, so only its status is reported.
        delay(900)
        val cnic = _state.value.document?.data?.cnicNumber
        // Both branches end at RESULT with busy cleared; only a match with a known card number
        // sets NOT_CONFIGURED and clears the error.
        if (!faceResult.matched || cnic == null) {
            _state.update {
                it.copy(
                    step = VerificationState.Step.RESULT,
                    busy = false,
                    analyzing = false,
                )
            }
        } else {
            _state.update {
                it.copy(
                    step = VerificationState.Step.RESULT,
                    busy = false,
                    nadraStatus = NadraStatus.NOT_CONFIGURED,
                    error = null,
                    analyzing = false,
                )
            }
        }
    }

    fun retryFaceVerification() {
        val current = _state.value
        // Example: after three completed comparisons faceMatchAttempts is 3, so a fourth retry is
        // refused and the step stays as it is.
        if (current.faceMatchAttempts >= MAX_FACE_MATCH_ATTEMPTS) {
            _state.update { it.copy(error = "Three face-match attempts have been used. Please restart identity registration.") }
            return
        }
        // The old selfie file is deleted and every match and NADRA field is cleared, but the
        // attempt count is kept so the limit holds across retries.
        deleteTemporarySelfie(current)
        comparisonStarted = false
        _state.update {
            it.copy(
                step = VerificationState.Step.LIVENESS,
                selfiePath = null,
                busy = false,
                faceMatch = null,
                nadraStatus = NadraStatus.NOT_REQUESTED,
                nadraTransactionId = null,
                nadraReferenceId = null,
                nadraMaskedDestination = null,
                error = null,
                analyzing = false,
            )
        }
    }

    /**
     * Cancels whatever job is current, frees the selfie file and portrait, and begins a new
     * session id with a fresh state. The old session's stored images and record stay on disk until
     * the retention cleanup removes them.
     */
    fun startOver() {
        runningJob?.cancel()
        deleteTemporarySelfie(_state.value)
        idPortrait?.recycle()
        idPortrait = null
        consentSessionId = UUID.randomUUID().toString()
        comparisonStarted = false
        _state.value = VerificationState()
    }

    override fun onCleared() {
        deleteTemporarySelfie(_state.value)
        idPortrait?.recycle()
        idPortrait = null
        // Each close is wrapped, so a failure in one does not stop the other close or
        // super.onCleared.
        runCatching { documentAnalyzer.close() }
        runCatching { faceMatcher.close() }
        super.onCleared()
    }

    /**
     * Copies a capture to front.jpg or back.jpg in the session folder and replaces any earlier
     * file for that side. It deletes the source unless it is the destination, and returns the
     * absolute path that state keeps.
     */
    private fun persistDocumentImage(sourcePath: String, side: String): String {
        require(side == "front" || side == "back")
        val source = File(sourcePath)
        // A missing or zero-length capture throws an IllegalArgumentException with this message,
        // which the onFailure handlers show to the user.
        require(source.exists() && source.length() > 0L) { "Captured image is missing" }
        val directory = File(getApplication<Application>().filesDir, "verification_records/$consentSessionId")
        directory.mkdirs()
        val destination = File(directory, "$side.jpg")
        source.inputStream().use { input -> destination.outputStream().use { output -> input.copyTo(output) } }
        if (source.absolutePath != destination.absolutePath) runCatching { source.delete() }
        return destination.absolutePath
    }

    /**
     * Each call rewrites the whole document.json for the current session.
     */
    private fun persistDocumentData(data: CnicData) {
        val directory = File(getApplication<Application>().filesDir, "verification_records/$consentSessionId")
        directory.mkdirs()
        val file = File(directory, "document.json")
        file.writeText(recordJson.encodeToString(CnicData.serializer(), data), Charsets.UTF_8)
    }

    private fun cleanupOldDocumentRecords(retentionDays: Int) {
        val root = File(getApplication<Application>().filesDir, "verification_records")
        if (!root.exists()) return
        // With 7 days this is 7 × 86,400,000 = 604,800,000 ms back from now; the Long literals
        // keep the product from overflowing Int.
        val cutoffTime = System.currentTimeMillis() - retentionDays * 24L * 60L * 60L * 1000L
        // listFiles gives null when the folder cannot be listed, so nothing is deleted; loose
        // files directly under the root are never removed here.
        root.listFiles()
            ?.filter { it.isDirectory && it.lastModified() < cutoffTime }
            ?.forEach { session -> runCatching { session.deleteRecursively() } }
    }

    private fun deleteTemporarySelfie(state: VerificationState) {
        state.selfiePath?.let { runCatching { File(it).delete() } }
    }

    companion object {
        /**
         * retryFaceVerification refuses another attempt once faceMatchAttempts reaches this value.
         */
        const val MAX_FACE_MATCH_ATTEMPTS = 3
    }
}

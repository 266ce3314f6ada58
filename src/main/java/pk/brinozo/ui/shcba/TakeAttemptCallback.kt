/*
 * Runs a burst of identity-probe stills one at a time. captureIdentityProbeDirectTakeAttempt
 * requests still index, and TakeAttemptCallback handles the result and then calls that function
 * again with index + 1 on the main executor, whether the still succeeded, could not be converted
 * or errored. Converting, scoring and JPEG writing run on the analysis executor, while the next
 * request and most UI state go through the main executor. The best accepted still so far lives in
 * the shared bestFile and bestCheck refs. When index reaches maxAttempts or the camera is unbound,
 * the function commits or rejects that still and clears busy.
 */
package pk.brinozo.ui.shcba

import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID

/**
 * One callback is built per still and carries every argument of the take-attempt function, so it
 * can continue the chain; index is zero-based, while the text shown to the user counts from 1.
 */
internal class TakeAttemptCallback(
    private val index: Int,
    private val analysisExecutor: java.util.concurrent.ExecutorService,
    private val captureStage: MutableState<String>,
    private val spec: CaptureSpec,
    private val mainExecutor: java.util.concurrent.Executor,
    private val identityProbeAnalyzer: IdentityProbeAnalyzer,
    private val dir: java.io.File,
    private val bestCheck: kotlin.jvm.internal.Ref.ObjectRef<IdentityStillCheck?>,
    private val bestFile: kotlin.jvm.internal.Ref.ObjectRef<java.io.File?>,
    private val maxAttempts: Int,
    private val imageCapture: androidx.camera.core.ImageCapture,
    private val lastStillResult: MutableState<String>,
    private val cameraBound: MutableState<Boolean>,
    private val minimumQuality: Int,
    private val guidedAnalyzer: GuidedFingerprintAnalyzer,
    private val onCaptured: (String, Double) -> Unit,
    private val busy: MutableState<Boolean>,
    private val lastCommitResult: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val focusBestDistance: MutableFloatState,
    private val manualAfOff: MutableState<Boolean>
) :
    androidx.camera.core.ImageCapture.OnImageCapturedCallback() {
    /**
     * This runs on mainExecutor because takePicture is given that executor; the heavy work is
     * handed to analysisExecutor below.
     */
    override fun onCaptureSuccess(image: androidx.camera.core.ImageProxy) {
        captureStage.value =
            "STILL ${index + 1} RECEIVED"
        analysisExecutor.execute {
            // The finally block closes the ImageProxy on success and failure alike, so it is
            // released before scoring starts.
            val bitmap = try {
                imageProxyBitmapUpright(image)
            } catch (error: Throwable) {
                Log.e(
                    "SHCBA_FINGER",
                    "${spec.key}: IDENTIFY could not normalize still ${index + 1}",
                    error
                )
                null
            } finally {
                image.close()
            }
            // A still that could not be converted counts as a spent attempt: the burst moves on to
            // index + 1 rather than retrying the same index.
            if (bitmap == null) {
                mainExecutor.execute {
                    captureIdentityProbeDirectTakeAttempt(
                        maxAttempts,
                        spec,
                        imageCapture,
                        mainExecutor,
                        cameraBound,
                        bestFile,
                        bestCheck,
                        minimumQuality,
                        guidedAnalyzer,
                        identityProbeAnalyzer,
                        onCaptured,
                        busy,
                        captureStage,
                        lastCommitResult,
                        errorMessage,
                        focusBestDistance,
                        manualAfOff,
                        analysisExecutor,
                        dir,
                        lastStillResult,
                        index + 1
                    )
                }
                return@execute
            }
            try {
                // The result is logged and shown as, for example, "2/5 • 73% • message" for index
                // 1, maxAttempts 5 and a score of 73.4.
                val check = identityProbeAnalyzer.validateStill(bitmap)
                    .also { stillCheck ->
                        Log.i(
                            "SHCBA_FINGER",
                            "${spec.key}: IDENTIFY still ${index + 1} " +
                                "${bitmap.width}x${bitmap.height} " +
                                "acceptable=${stillCheck.acceptable} " +
                                "score=${stillCheck.score.toInt()} " +
                                "fineStd=${"%.2f".format(stillCheck.fineDetailStd)} " +
                                "fineMean=${"%.2f".format(stillCheck.fineDetailMean)} " +
                                "message=${stillCheck.message}"
                        )
                        // UI state is posted to mainExecutor because this block runs on the
                        // analysis thread.
                        mainExecutor.execute {
                            lastStillResult.value =
                                "${index + 1}/$maxAttempts • ${stillCheck.score.toInt()}% • ${stillCheck.message}"
                        }
                    }
                // Only acceptable stills are written to disk; the others only update the status
                // text.
                if (check.acceptable) {
                    // The random UUID in the name keeps stills of the same spec from overwriting
                    // each other within a burst.
                    val file = File(
                        dir,
                        "${UUID.randomUUID()}_${spec.key.lowercase()}_probe.jpg"
                    )
                    // persisted is true only if compress reports success and the written file is
                    // at least 10,000 bytes. A failed compress throws through error(), and that
                    // throw or any IO failure is logged and becomes false.
                    val persisted = runCatching {
                        file.outputStream().buffered().use { output ->
                            if (!bitmap.compress(
                                    android.graphics.Bitmap.CompressFormat.JPEG,
                                    100,
                                    output
                                )
                            ) {
                                error("Check failed.")
                            }
                        }
                        file.exists() && file.length() >= 10_000L
                    }.getOrElse { error ->
                        Log.e(
                            "SHCBA_FINGER",
                            "${spec.key}: IDENTIFY failed to persist burst still ${index + 1}",
                            error
                        )
                        false
                    }
                    if (persisted) {
                        val previous = bestCheck.element
                        // The best still is replaced only on a strictly higher score. With a best
                        // of 70, a new 70 is deleted, while a new 71 deletes the old best file and
                        // takes its place.
                        if (previous == null || check.score > previous.score) {
                            bestFile.element?.delete()
                            bestFile.element = file
                            bestCheck.element = check
                        } else {
                            file.delete()
                        }
                    } else {
                        // A still that failed to persist is removed, even if it was partly
                        // written.
                        file.delete()
                    }
                }
            } finally {
                // The bitmap is recycled only after validation and compression have both used it.
                bitmap.recycle()
            }
            // The next attempt is requested from the main thread, where takePicture delivers its
            // callbacks.
            mainExecutor.execute {
                captureIdentityProbeDirectTakeAttempt(
                    maxAttempts,
                    spec,
                    imageCapture,
                    mainExecutor,
                    cameraBound,
                    bestFile,
                    bestCheck,
                    minimumQuality,
                    guidedAnalyzer,
                    identityProbeAnalyzer,
                    onCaptured,
                    busy,
                    captureStage,
                    lastCommitResult,
                    errorMessage,
                    focusBestDistance,
                    manualAfOff,
                    analysisExecutor,
                    dir,
                    lastStillResult,
                    index + 1
                )
            }
        }
    }

    /**
     * A capture error also spends the attempt: the status is set, and the burst continues at index
     * + 1.
     */
    override fun onError(exception: androidx.camera.core.ImageCaptureException) {
        Log.e(
            "SHCBA_FINGER",
            "${spec.key}: IDENTIFY ImageCapture burst error",
            exception
        )
        lastStillResult.value =
            "capture error ${index + 1}"
        mainExecutor.execute {
            captureIdentityProbeDirectTakeAttempt(
                maxAttempts,
                spec,
                imageCapture,
                mainExecutor,
                cameraBound,
                bestFile,
                bestCheck,
                minimumQuality,
                guidedAnalyzer,
                identityProbeAnalyzer,
                onCaptured,
                busy,
                captureStage,
                lastCommitResult,
                errorMessage,
                focusBestDistance,
                manualAfOff,
                analysisExecutor,
                dir,
                lastStillResult,
                index + 1
            )
        }
    }
}

/**
 * Takes still [index] of a direct identity-probe burst; once [maxAttempts] stills are spent (or the
 * camera is unbound) the best accepted still is committed through [onCaptured], or the burst is
 * rejected with the latest reason.
 */
internal fun captureIdentityProbeDirectTakeAttempt(
    maxAttempts: Int,
    spec: CaptureSpec,
    imageCapture: androidx.camera.core.ImageCapture,
    mainExecutor: java.util.concurrent.Executor,
    cameraBound: MutableState<Boolean>,
    bestFile: kotlin.jvm.internal.Ref.ObjectRef<java.io.File?>,
    bestCheck: kotlin.jvm.internal.Ref.ObjectRef<IdentityStillCheck?>,
    minimumQuality: Int,
    guidedAnalyzer: GuidedFingerprintAnalyzer,
    identityProbeAnalyzer: IdentityProbeAnalyzer,
    onCaptured: (String, Double) -> Unit,
    busy: MutableState<Boolean>,
    captureStage: MutableState<String>,
    lastCommitResult: MutableState<String>,
    errorMessage: MutableState<String>,
    focusBestDistance: MutableFloatState,
    manualAfOff: MutableState<Boolean>,
    analysisExecutor: java.util.concurrent.ExecutorService,
    dir: java.io.File,
    lastStillResult: MutableState<String>,
    index: Int,
) {
    // index counts from 0, so with maxAttempts 3 the stills 0, 1 and 2 are requested and index 3
    // falls through to the decision. If cameraBound turns false, the burst ends early with
    // whatever best still it already holds.
    if (index < maxAttempts && cameraBound.value) {
        captureStage.value = "STILL ${index + 1}/$maxAttempts REQUESTED"
        imageCapture.takePicture(
            mainExecutor,
            TakeAttemptCallback(
                index, analysisExecutor, captureStage, spec, mainExecutor, identityProbeAnalyzer, dir,
                bestCheck, bestFile, maxAttempts, imageCapture, lastStillResult, cameraBound,
                minimumQuality, guidedAnalyzer, onCaptured, busy, lastCommitResult, errorMessage,
                focusBestDistance, manualAfOff,
            ),
        )
        // The callback re-enters this function once per still, so the burst proceeds as a chain
        // rather than a loop.
        return
    }
    val check = bestCheck.element
    val file = bestFile.element
    // Reaching this point ends the burst, so manual AF-off is released on both commit and reject.
    manualAfOff.value = false
    // An acceptable still can still fall below minimumQuality. It is then rejected and its file
    // deleted; for example, a best of 62 with a minimum of 65 shows "REJECTED • 62% (need 65%)".
    if (check != null && file != null && check.score >= minimumQuality) {
        lastCommitResult.value =
            "COMMIT ${file.name} • ${check.score.toInt()}% • focus ${"%.2f".format(focusBestDistance.floatValue)}"
        Log.i("SHCBA_FINGER", "${spec.key}: IDENTIFY ${lastCommitResult.value}")
        captureStage.value = "COMMITTED"
        // The probe recalibrates on the emptied guide; the guided analyzer keeps its baseline.
        identityProbeAnalyzer.reset()
        guidedAnalyzer.softenAfterRejectedStill()
        errorMessage.value = ""
        busy.value = false
        // busy is cleared before onCaptured runs, and the kept file is handed on by absolute path
        // together with its score.
        onCaptured(file.absolutePath, check.score)
    } else {
        file?.delete()
        lastCommitResult.value = "REJECTED • ${check?.score?.toInt() ?: 0}% (need $minimumQuality%)"
        // The stage separates a burst that used up its attempts from one cut short by the camera
        // being unbound.
        captureStage.value = if (cameraBound.value) "BURST REJECTED" else "CAMERA NOT BOUND"
        identityProbeAnalyzer.softenAfterRejectedStill()
        guidedAnalyzer.softenAfterRejectedStill()
        // With no accepted still, check is null and the fixed guidance is shown; otherwise the
        // best still's own message is shown.
        errorMessage.value = check?.message ?: "No sharp fingerprint still in this burst. Hold the pad steady inside the guide."
        busy.value = false
    }
}

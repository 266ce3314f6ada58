/*
 * Runs a best-of-N burst of in-memory stills for one finger scan. takeAttempt checks that the
 * camera is bound and that attempts remain, then asks ImageCapture for a still with a fresh
 * BestFrameTakeAttempt callback. That callback converts and scores the still on the analysis
 * executor. It then posts back to the main executor, either to write an accepted JPEG and end
 * through finishBurst, or to call takeAttempt again with index + 1 and the best rejected quality
 * so far. evaluateSingleFingerBitmap scores a still by averaging a pad-gate score with a gradient
 * sharpness measured inside the guide.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import pk.brinozo.face.OpenCvBootstrap

/**
 * One instance per still. It carries every takeAttempt argument so that each outcome can start the
 * next attempt itself with index + 1.
 */
private class BestFrameTakeAttempt(
    private val analysisExecutor: ExecutorService,
    private val spec: CaptureSpec,
    private val mainExecutor: Executor,
    private val minimumQuality: Int,
    private val index: Int,
    private val dir: File,
    private val bestRejectedQuality: HandImageQuality?,
    private val maxAttempts: Int,
    private val imageCapture: ImageCapture,
    private val captureCenterX: MutableFloatState,
    private val captureCenterY: MutableFloatState,
    private val guidedAnalyzer: GuidedFingerprintAnalyzer,
    private val onCaptured: (String, Double) -> Unit,
    private val busy: MutableState<Boolean>,
    private val focusLocked: MutableState<Boolean>,
    private val manualAfOff: MutableState<Boolean>,
    private val focusCalibrating: MutableState<Boolean>,
    private val missingFingerFrames: MutableIntState,
    private val error: MutableState<String>,
    private val guideFrame: MutableState<GuidedFingerprintFrame?>,
    private val cameraBound: MutableState<Boolean>,
    private val cameraRetry: MutableIntState,
) : ImageCapture.OnImageCapturedCallback() {
    /**
     * ImageCapture calls this on the executor given to takePicture, which is mainExecutor.
     * Conversion, scoring and the JPEG write are moved to analysisExecutor.
     */
    override fun onCaptureSuccess(image: ImageProxy) {
        analysisExecutor.execute {
            val bitmap = try {
                imageProxyBitmapUpright(image)
            } catch (error: Throwable) {
                Log.e("SHCBA_FINGER", "${spec.key}: could not normalize in-memory still", error)
                null
            } finally {
                // Closing in finally releases the proxy whether conversion returns or throws.
                image.close()
            }

            // A still that could not be converted still uses up an attempt, and
            // bestRejectedQuality passes on unchanged.
            if (bitmap == null) {
                mainExecutor.execute {
                    takeAttempt(
                        maxAttempts, imageCapture, mainExecutor, cameraBound, spec, guidedAnalyzer, onCaptured,
                        busy, focusLocked, manualAfOff, focusCalibrating, missingFingerFrames, error, guideFrame,
                        analysisExecutor, minimumQuality, dir, captureCenterX, captureCenterY, cameraRetry,
                        index + 1,
                        bestRejectedQuality,
                    )
                }
                return@execute
            }

            // The bitmap is recycled once scoring and any write are done. The tasks posted to
            // mainExecutor use only outputFile and quality, never the bitmap.
            try {
            // The finger centre is read from the live state at scoring time, on the analysis
            // thread.
            val quality = evaluateSingleFingerBitmap(
                bitmap = bitmap,
                minimumQuality = minimumQuality,
                expectedHand = spec.expectedHand,
                centerX = captureCenterX.floatValue,
                centerY = captureCenterY.floatValue,
            )
            Log.i(
                "SHCBA_FINGER",
                "${spec.key}: in-memory still ${index + 1} ${bitmap.width}x${bitmap.height} " +
                    "acceptable=${quality.acceptable} score=${quality.score.toInt()} message=${quality.message}",
            )

            if (quality.acceptable) {
                // The random UUID prefix keeps names distinct across attempts and scans that share
                // dir.
                val outputFile = File(dir, "${UUID.randomUUID()}_${spec.key.lowercase()}_accepted.jpg")
                // Failing to open the stream, a throw from compress, or the check on a false
                // compress result all turn into written = false.
                val written = runCatching {
                    FileOutputStream(outputFile).buffered().use { stream ->
                        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream))
                    }
                    // A file under 10 000 bytes is treated as a failed write.
                    outputFile.exists() && outputFile.length() >= 10_000L
                }.getOrElse { error ->
                    Log.e("SHCBA_FINGER", "${spec.key}: failed to persist accepted bitmap", error)
                    false
                }
                // State changes and the next attempt run on mainExecutor.
                mainExecutor.execute {
                    if (written) {
                        Log.i(
                            "SHCBA_FINGER",
                            "${spec.key}: COMMIT file=${outputFile.absolutePath} bytes=${outputFile.length()}",
                        )
                        finishBurst(
                            spec = spec,
                            guidedAnalyzer = guidedAnalyzer,
                            onCaptured = onCaptured,
                            busy = busy,
                            focusLocked = focusLocked,
                            manualAfOff = manualAfOff,
                            focusCalibrating = focusCalibrating,
                            missingFingerFrames = missingFingerFrames,
                            error = error,
                            guideFrame = guideFrame,
                            file = outputFile,
                            quality = quality,
                        )
                    } else {
                        // Removes an undersized or partial file so a failed write leaves nothing
                        // in dir.
                        outputFile.delete()
                        // The accepted-but-unwritten quality becomes the best rejected one only
                        // when none exists yet. It is not compared by score: with a best of 40 and
                        // this still at 80, 40 is kept.
                        takeAttempt(
                            maxAttempts, imageCapture, mainExecutor, cameraBound, spec, guidedAnalyzer, onCaptured,
                            busy, focusLocked, manualAfOff, focusCalibrating, missingFingerFrames, error, guideFrame,
                            analysisExecutor, minimumQuality, dir, captureCenterX, captureCenterY, cameraRetry,
                            index + 1,
                            bestRejectedQuality ?: quality,
                        )
                    }
                }
                return@execute
            }

            // Keeps the higher score, and on a tie the earlier still wins. For example, 55 then 55
            // keeps the first, and 55 then 61 keeps 61.
            val nextBest = if (bestRejectedQuality == null || quality.score > bestRejectedQuality.score) {
                quality
            } else {
                bestRejectedQuality
            }
            mainExecutor.execute {
                takeAttempt(
                    maxAttempts, imageCapture, mainExecutor, cameraBound, spec, guidedAnalyzer, onCaptured,
                    busy, focusLocked, manualAfOff, focusCalibrating, missingFingerFrames, error, guideFrame,
                    analysisExecutor, minimumQuality, dir, captureCenterX, captureCenterY, cameraRetry,
                    index + 1,
                    nextBest,
                )
            }
            } finally {
                bitmap.recycle()
            }
        }
    }

    /**
     * Also runs on mainExecutor, so state can be written directly here.
     */
    override fun onError(exception: ImageCaptureException) {
        Log.e("SHCBA_FINGER", "${spec.key}: ImageCapture error", exception)
        val message = exception.message.orEmpty()
        // Matched on the exception text. This case ends the burst with no further takePicture
        // call: busy is cleared and the retry counter is left raised.
        if (message.contains("Not bound camera", ignoreCase = true)) {
            cameraBound.value = false
            cameraRetry.intValue += 1
            busy.value = false
            error.value = "The camera restarted. Keep the finger ready and retry."
            return
        }
        // Any other capture error uses up an attempt and keeps the best rejected quality.
        takeAttempt(
            maxAttempts, imageCapture, mainExecutor, cameraBound, spec, guidedAnalyzer, onCaptured,
            busy, focusLocked, manualAfOff, focusCalibrating, missingFingerFrames, error, guideFrame,
            analysisExecutor, minimumQuality, dir, captureCenterX, captureCenterY, cameraRetry,
            index + 1,
            bestRejectedQuality,
        )
    }
}

/**
 * Takes still [index] of a best-of-[maxAttempts] burst for [spec]. A spent burst ends with the best
 * rejected still's reason; an unbound camera ends it at once.
 */
internal fun takeAttempt(
    maxAttempts: Int,
    imageCapture: ImageCapture,
    mainExecutor: Executor,
    cameraBound: MutableState<Boolean>,
    spec: CaptureSpec,
    guidedAnalyzer: GuidedFingerprintAnalyzer,
    onCaptured: (String, Double) -> Unit,
    busy: MutableState<Boolean>,
    focusLocked: MutableState<Boolean>,
    manualAfOff: MutableState<Boolean>,
    focusCalibrating: MutableState<Boolean>,
    missingFingerFrames: MutableIntState,
    error: MutableState<String>,
    guideFrame: MutableState<GuidedFingerprintFrame?>,
    analysisExecutor: ExecutorService,
    minimumQuality: Int,
    dir: File,
    captureCenterX: MutableFloatState,
    captureCenterY: MutableFloatState,
    cameraRetry: MutableIntState,
    index: Int,
    bestRejectedQuality: HandImageQuality?,
) {
    // Checked before the attempt count, so an unbound camera ends the burst at any index.
    if (!cameraBound.value) {
        busy.value = false
        error.value = "The camera is not ready. Retry the camera."
        return
    }
    // index is zero-based. With maxAttempts 3, indices 0, 1 and 2 each take a still and index 3
    // ends the burst; a maxAttempts of 0 or less takes none.
    if (index >= maxAttempts) {
        Log.i("SHCBA_FINGER", "${spec.key}: burst of $maxAttempts ended without an accepted still")
        guidedAnalyzer.softenAfterRejectedStill()
        busy.value = false
        // toInt truncates, so a best score of 62.9 reads as "best 62%". With no scored still, the
        // fixed hint is shown instead.
        error.value = bestRejectedQuality?.let { "Scan rejected (best ${it.score.toInt()}%): ${it.message}" }
            ?: "No usable still in this burst. Hold the finger steady inside the guide."
        return
    }
    // The callback is built fresh for each still so that it holds this attempt's index and best
    // rejected quality.
    imageCapture.takePicture(
        mainExecutor,
        BestFrameTakeAttempt(
            analysisExecutor, spec, mainExecutor, minimumQuality, index, dir, bestRejectedQuality, maxAttempts,
            imageCapture, captureCenterX, captureCenterY, guidedAnalyzer, onCaptured, busy, focusLocked,
            manualAfOff, focusCalibrating, missingFingerFrames, error, guideFrame, cameraBound, cameraRetry,
        ),
    )
}

/** Ends a burst with an accepted still: frees focus and guidance for the next scan, then reports the file. */
private fun finishBurst(
    spec: CaptureSpec,
    guidedAnalyzer: GuidedFingerprintAnalyzer,
    onCaptured: (String, Double) -> Unit,
    busy: MutableState<Boolean>,
    focusLocked: MutableState<Boolean>,
    manualAfOff: MutableState<Boolean>,
    focusCalibrating: MutableState<Boolean>,
    missingFingerFrames: MutableIntState,
    error: MutableState<String>,
    guideFrame: MutableState<GuidedFingerprintFrame?>,
    file: File,
    quality: HandImageQuality,
) {
    Log.i("SHCBA_FINGER", "${spec.key}: burst accepted score=${quality.score.toInt()}")
    // Unlatches without dropping the empty-scene baseline, so a lifted finger reads as gone.
    guidedAnalyzer.softenAfterRejectedStill()
    // Focus flags, the missing-finger counter, the error text and the guide frame are reset before
    // busy is cleared.
    focusLocked.value = false
    manualAfOff.value = false
    focusCalibrating.value = false
    missingFingerFrames.intValue = 0
    error.value = ""
    guideFrame.value = null
    busy.value = false
    // Called last, after busy is false, with the file's absolute path and the still's score.
    onCaptured(file.absolutePath, quality.score)
}

/**
 * Scores one still: the pad must sit in the guide (SingleFingerPadGate), the finger must have been
 * centred ([centerX], [centerY], the live frame's finger centre) and pad placement and ridge
 * sharpness together must reach [minimumQuality].
 */
internal fun evaluateSingleFingerBitmap(
    bitmap: Bitmap,
    minimumQuality: Int,
    expectedHand: String,
    centerX: Float,
    centerY: Float,
): HandImageQuality {
    // The gate builds its OpenCV matrices before it loads the library itself.
    if (runCatching { OpenCvBootstrap.ensureLoaded() }.isFailure) {
        // Score 0, not acceptable, with a message that the caller shows like any other rejection.
        return HandImageQuality(0.0, false, "The fingerprint checker could not start on this device.")
    }
    // Called on the analysis thread, so the gate's work stays off the main executor.
    val pad = SingleFingerPadGate().assess(bitmap, expectedHand)
    // Side effect: the pad message and side are stored in ScannerCaptureView's static fields.
    // handedness maps to a ScanSide only on an exact enum name match, otherwise null.
    ScannerCaptureView.lastPadMessage = pad.message
    ScannerCaptureView.lastPadSide = pad.handedness?.let { hand -> ScanSide.entries.firstOrNull { it.name == hand } }
    // Mean luma gradient inside the guide, on the analyzer's scale (longest side at most 760).
    val scale = min(1.0, 760.0 / max(bitmap.width, bitmap.height))
    val width = max(1, (bitmap.width * scale).toInt())
    val height = max(1, (bitmap.height * scale).toInt())
    val image = if (width != bitmap.width || height != bitmap.height) Bitmap.createScaledBitmap(bitmap, width, height, true) else bitmap
    val gradient = try {
        // getPixels fills packed ARGB ints row by row with stride width, so the pixel at (x, y)
        // sits at y * width + x.
        val pixels = IntArray(width * height)
        image.getPixels(pixels, 0, width, 0, 0, width, height)
        fun lum(x: Int, y: Int): Double {
            val p = pixels[y * width + x]
            // Rec. 601 luma weights applied to the red, green and blue bytes; alpha is ignored.
            return 0.299 * ((p shr 16) and 0xff) + 0.587 * ((p shr 8) and 0xff) + 0.114 * (p and 0xff)
        }
        var sum = 0.0
        var n = 0
        // Bounds are clamped to [1, size - 1) so the x±1 and y±1 neighbours stay inside the image.
        // Step 2 samples every other row and column.
        for (y in max(1, (height * FingerGuideGeometry.TOP).toInt()) until min(height - 1, (height * FingerGuideGeometry.BOTTOM).toInt()) step 2) {
            for (x in max(1, (width * FingerGuideGeometry.LEFT).toInt()) until min(width - 1, (width * FingerGuideGeometry.RIGHT).toInt()) step 2) {
                // Central differences across two pixels, combined below into a gradient magnitude.
                val gx = lum(x + 1, y) - lum(x - 1, y)
                val gy = lum(x, y + 1) - lum(x, y - 1)
                sum += sqrt(gx * gx + gy * gy)
                n += 1
            }
        }
        // n is 0 when the guide rectangle holds no samples after clamping, as on a tiny bitmap,
        // and the gradient is then 0.
        if (n == 0) 0.0 else sum / n
    } finally {
        // Only the scaled copy is recycled. The caller's bitmap is left for its own finally.
        if (image !== bitmap) image.recycle()
    }
    // Example: a mean gradient of 4 gives 60. Any gradient of about 6.67 or more reaches the cap
    // of 100.
    val sharpness = (gradient * 15.0).coerceIn(0.0, 100.0)
    // An equal-weight average. For example, pad 80 and sharpness 60 give 70.
    val score = (pad.score * 0.5 + sharpness * 0.5).coerceIn(0.0, 100.0)
    // Inclusive ranges: x from 0.30 to 0.70 and y from 0.24 to 0.76.
    val centred = centerX in 0.30f..0.70f && centerY in 0.24f..0.76f
    // The message reports the first check that fails, in the order centring, then pad, then score.
    val message = when {
        !centred -> "The finger was outside the guide when the burst started."
        !pad.acceptable -> pad.message
        score < minimumQuality -> "Ridge detail too soft (${score.toInt()}%, need $minimumQuality%)."
        else -> "Sharp fingerprint pad accepted."
    }
    // Acceptance needs all three checks. The score is returned even when the still is rejected,
    // which lets the burst rank rejected stills.
    return HandImageQuality(score, centred && pad.acceptable && score >= minimumQuality, message)
}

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

/**
 * One capture in a burst for spec. Every outcome except a successful write or an unbound camera
 * starts the next attempt with index + 1, carrying the best rejected quality forward.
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
    override fun onCaptureSuccess(image: ImageProxy) {
        // Decoding, scoring and writing run on analysisExecutor. Every follow-up step is posted
        // back through mainExecutor, where the shared UI state is changed.
        analysisExecutor.execute {
            val bitmap = try {
                imageProxyBitmapUpright(image)
            } catch (error: Throwable) {
                Log.e("SHCBA_FINGER", "${spec.key}: could not normalize in-memory still", error)
                null
            } finally {
                // The proxy is closed whether or not conversion throws, so the frame is always
                // released.
                image.close()
            }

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
                // Returning here, before the try, keeps recycle() from running on a null bitmap.
                return@execute
            }

            try {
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
                // The random UUID keeps file names distinct across attempts and fingers.
                val outputFile = File(dir, "${UUID.randomUUID()}_${spec.key.lowercase()}_accepted.jpg")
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
                        // Removes any partial or undersized file before retrying.
                        outputFile.delete()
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

            // Keeps the higher score. A tie keeps the earlier frame, so a best of 40 followed by
            // 55 becomes 55, while 40 followed by 40 stays with the first.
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
                // Recycling here is sound because the blocks posted to mainExecutor use only
                // outputFile and quality, never the bitmap.
                bitmap.recycle()
            }
        }
    }

    override fun onError(exception: ImageCaptureException) {
        Log.e("SHCBA_FINGER", "${spec.key}: ImageCapture error", exception)
        val message = exception.message.orEmpty()
        // The camera is recognised as unbound only by the exception's message text. In that case
        // the burst stops with no further attempt: busy is cleared and cameraRetry is bumped
        // instead.
        if (message.contains("Not bound camera", ignoreCase = true)) {
            cameraBound.value = false
            cameraRetry.intValue += 1
            busy.value = false
            error.value = "The camera restarted. Keep the finger ready and retry."
            return
        }
        // Any other capture error counts as a spent attempt.
        takeAttempt(
            maxAttempts, imageCapture, mainExecutor, cameraBound, spec, guidedAnalyzer, onCaptured,
            busy, focusLocked, manualAfOff, focusCalibrating, missingFingerFrames, error, guideFrame,
            analysisExecutor, minimumQuality, dir, captureCenterX, captureCenterY, cameraRetry,
            index + 1,
            bestRejectedQuality,
        )
    }
}

/*
 * Runs a live camera screen that captures one chosen side of an identity card without a button
 * press. Each analysis frame goes through inspectSimpleFrame, which builds an upright grayscale
 * thumbnail, finds the card with CardGeometry and grades its position and image quality. While a
 * card is found, extractDetectedCardBitmap crops it for LiveDocumentSideClassifier, and the result
 * is shared through an atomic reference. The analyzer fills a hold timer while the frame is usable
 * and the expected side is confirmed, and it posts every UI update to the main executor. When the
 * timer is full it closes captureGate and calls captureToCache, which saves a JPEG in the cache
 * directory and passes its path to onCaptured.
 */
package pk.brinozo.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import pk.brinozo.BuildConfig
import pk.brinozo.document.CardGeometry
import pk.brinozo.document.CardGeometryResult
import pk.brinozo.document.DetectedCardSide
import pk.brinozo.document.DocumentSideAssessment
import pk.brinozo.document.LiveDocumentSideClassifier

/**
 * Most remembered objects are keyed on side, so switching side rebuilds the controller, the
 * preview, the gates and all UI state. The executor, the classifier and the in-flight flag are
 * also keyed on lensFacing and lifecycleOwner. onCaptured receives an absolute file path on the
 * main thread after a capture succeeds.
 */
@Composable
fun CameraCapturePane(
    title: String,
    instructions: String,
    side: DocumentSide,
    lensFacing: Int = CameraSelector.LENS_FACING_BACK,
    onCaptured: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer writes all Compose state through this executor, because the snapshot state
    // below is read by the UI on the main thread.
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // With a single thread, frames are analysed one after another, so the plain timers inside the
    // effect below are advanced in frame order.
    val analysisExecutor = remember(side, lensFacing, lifecycleOwner) { Executors.newSingleThreadExecutor() }
    // Set to true when a capture starts, and from then on the analyzer drops frames. Only the
    // capture error path sets it back to false, so after a successful capture no further capture
    // starts for this side.
    val captureGate = remember(side) { AtomicBoolean(false) }
    // Allows at most one classification at a time. It is cleared in the classifier callback, or
    // straight away when cropping the card fails.
    val sideCheckInFlight = remember(side, lensFacing, lifecycleOwner) { AtomicBoolean(false) }
    // Holds the latest classification for the analyzer thread to read. The Compose sideAssessment
    // below is a copy of it, used only for display.
    val sideAssessmentRef = remember(side) { AtomicReference(DocumentSideAssessment.UNKNOWN) }
    // Closed in onDispose together with the controller binding.
    val sideClassifier = remember(side, lensFacing, lifecycleOwner) {
        LiveDocumentSideClassifier()
    }

    // The values from here to fatalError are written by the analyzer through mainExecutor and
    // reset whenever side changes.
    var status by remember(side) { mutableStateOf("Starting camera controller…") }
    var ready by remember(side) { mutableStateOf(false) }
    var progress by remember(side) { mutableFloatStateOf(0.0f) }
    var countdown by remember(side) { mutableIntStateOf(0) }
    var frameCount by remember(side) { mutableIntStateOf(0) }
    var brightness by remember(side) { mutableIntStateOf(0) }
    var contrast by remember(side) { mutableIntStateOf(0) }
    var cardScore by remember(side) { mutableIntStateOf(0) }
    var sideAssessment by remember(side) { mutableStateOf(DocumentSideAssessment.UNKNOWN) }
    var wrongSide by remember(side) { mutableStateOf(false) }
    // Set only when binding the controller fails, and shown as an error line in the header.
    var fatalError by remember(side) { mutableStateOf<String?>(null) }

    // Only the capture and analysis use cases are enabled; the preview reaches the screen through
    // PreviewView.setController. KEEP_ONLY_LATEST drops frames that arrive while the analyzer is
    // busy, which is why the gap between analysed frames is capped further down.
    val controller = remember(side, lensFacing) {
        LifecycleCameraController(context.applicationContext).apply {
            cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            setEnabledUseCases(CameraController.IMAGE_CAPTURE or CameraController.IMAGE_ANALYSIS)
            imageCaptureMode = ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
            imageAnalysisBackpressureStrategy = ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        }
    }

    // Keyed on controller as well, so a new controller always gets a PreviewView that is attached
    // to it.
    val previewView = remember(side, controller) {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            setController(controller)
        }
    }

    // The local vars in this block persist across analyzer calls because the analyzer lambda
    // captures them. They start fresh when the controller, the lifecycle owner or the side
    // changes.
    DisposableEffect(controller, lifecycleOwner, side) {
        // requiredHoldMs is the good time needed before capture. For 900 ms after the last usable
        // frame, qualityGraceMs pauses the timer instead of draining it. sideGraceMs accepts the
        // expected side for 850 ms after it was last confirmed. sideCheckIntervalMs is the
        // shortest gap between two classifications.
        val requiredHoldMs = 2800L
        val qualityGraceMs = 900L
        val sideGraceMs = 850L
        val sideCheckIntervalMs = 650L
        var accumulatedMs = 0L
        var lastFrameAt = 0L
        var lastGoodAt = 0L
        var lastCorrectSideAt = 0L
        var lastSideCheckAt = 0L
        var lastCardSeenAt = 0L
        var localFrameCount = 0
        // The classifier callback can arrive after onDispose, and this flag makes it ignore the
        // result in that case.
        var disposed = false

        val analyzer = ImageAnalysis.Analyzer { image ->
            if (captureGate.get()) {
                image.close()
                return@Analyzer
            }

            try {
                val now = SystemClock.elapsedRealtime()
                // The first frame adds nothing, and each gap counts for at most 160 ms. For
                // example, frames at 1000 ms and 1400 ms credit 160 ms, not 400 ms, so a stall
                // cannot fill the timer in one jump.
                val elapsed = if (lastFrameAt == 0L) 0L else (now - lastFrameAt).coerceIn(0L, 160L)
                lastFrameAt = now
                localFrameCount += 1

                // OpenCV is only used for card localization and cropping; the document side comes from the classifier.
                val frame = inspectSimpleFrame(image)
                // The stale-side reset below is based on this timestamp.
                if (frame.cardPresent) lastCardSeenAt = now

                val geometry = frame.geometry
                // compareAndSet comes last so the flag is taken only after every other condition
                // has passed. If it came first, the flag could be set and then never cleared.
                if (
                    frame.cardPresent &&
                    geometry != null &&
                    now - lastSideCheckAt >= sideCheckIntervalMs &&
                    sideCheckInFlight.compareAndSet(false, true)
                ) {
                    // The crop is read from the same ImageProxy before the finally block closes
                    // it.
                    val cardBitmap = extractDetectedCardBitmap(image, geometry)
                    // lastSideCheckAt is left unchanged here, so the next frame with a card tries
                    // again at once.
                    if (cardBitmap == null) {
                        sideCheckInFlight.set(false)
                    } else {
                        lastSideCheckAt = now
                        // The callback writes the atomic reference directly and posts the Compose
                        // copy to main, whichever thread it runs on.
                        sideClassifier.classify(cardBitmap) { classification ->
                            sideCheckInFlight.set(false)
                            if (!disposed) {
                                sideAssessmentRef.set(classification)
                                mainExecutor.execute { sideAssessment = classification }
                            }
                        }
                    }
                }

                // Do not let a stale "front/back" result survive after the card has been out of view for a while.
                if (!frame.cardPresent && lastCardSeenAt != 0L && now - lastCardSeenAt > 500L) {
                    // lastCorrectSideAt is also cleared, so the side grace window cannot carry
                    // over to the next card.
                    sideAssessmentRef.set(DocumentSideAssessment.UNKNOWN)
                    lastCorrectSideAt = 0L
                    mainExecutor.execute { sideAssessment = DocumentSideAssessment.UNKNOWN }
                }

                // The classification started for this frame finishes asynchronously, so this value
                // usually comes from an earlier frame.
                val currentAssessment = sideAssessmentRef.get()
                val expectedFront = side == DocumentSide.FRONT
                val wrongSideDetected = currentAssessment.isConfidentWrong(expectedFront)
                val correctSideNow = currentAssessment.matches(expectedFront)
                if (correctSideNow) lastCorrectSideAt = now

                // A tiny hand movement while holding the real opposite side must not keep progress alive.
                // But if the correct side was already detected, allow a short grace window for minor motion.
                val correctSideWithinGrace =
                    !wrongSideDetected &&
                        lastCorrectSideAt != 0L &&
                        now - lastCorrectSideAt <= sideGraceMs
                // For example, if the side matched at 1000 ms and later frames are neither a match
                // nor a confident wrong side, the side is still accepted at 1500 ms (500 ≤ 850)
                // but not at 1900 ms (900 > 850).
                val correctSideAccepted = correctSideNow || correctSideWithinGrace

                val qualityGraceActive =
                    lastGoodAt != 0L && now - lastGoodAt <= qualityGraceMs
                // A frame is not ready on a confident wrong side, on a failed quality check
                // outside the quality grace, or when the expected side is not accepted.
                val notReady =
                    wrongSideDetected ||
                        (!frame.usable && !qualityGraceActive) ||
                        !correctSideAccepted

                // A confident wrong side clears the timer at once. A usable frame showing the
                // accepted side adds elapsed time, capped at 2800 ms. During the quality grace the
                // timer is held. In every other case it drains.
                if (wrongSideDetected) {
                    accumulatedMs = 0L
                    lastGoodAt = 0L
                } else if (frame.usable && correctSideAccepted) {
                    lastGoodAt = now
                    accumulatedMs = (accumulatedMs + elapsed).coerceAtMost(requiredHoldMs)
                } else if (qualityGraceActive && correctSideAccepted) {
                    // Keep the timer alive during small hand movement after the correct side was found.
                } else {
                    // It drains twice as fast when no card is seen. For example, from 1000 ms with
                    // elapsed 100, it drops to 800 with no card and to 900 with a card that fails
                    // the checks.
                    accumulatedMs = if (!frame.cardPresent) {
                        (accumulatedMs - elapsed * 2L).coerceAtLeast(0L)
                    } else {
                        (accumulatedMs - elapsed).coerceAtLeast(0L)
                    }
                }

                val currentReady = !notReady
                // For example, 1400 of 2800 ms gives 0.5.
                val nextProgress = (accumulatedMs.toFloat() / requiredHoldMs.toFloat()).coerceIn(0f, 1f)
                val remainingMs = (requiredHoldMs - accumulatedMs).coerceAtLeast(0L)
                // The remaining time is rounded up to whole seconds and clamped to 1..3. For
                // example, 2800 ms remaining gives 3, 1500 gives 2 and 100 gives 1. The countdown
                // is shown only while ready with time left.
                val nextCountdown =
                    if (currentReady && remainingMs > 0L) {
                        ceil(remainingMs / 1_000.0).toInt().coerceIn(1, 3)
                    } else {
                        0
                    }
                // Capturing is stricter than filling the timer. This exact frame must be usable,
                // show a card and match the side now; the grace windows do not count here.
                val captureNow = accumulatedMs >= requiredHoldMs &&
                    frame.usable &&
                    frame.cardPresent &&
                    correctSideNow &&
                    !wrongSideDetected

                // This compares only the detected side with the expected one, not the confidence.
                // The turn-over text can therefore show even when wrongSideDetected is false.
                val wrongSideStatus =
                    if (expectedFront && currentAssessment.side == DetectedCardSide.BACK) {
                        "BACK SIDE DETECTED — please turn the card over and show the FRONT"
                    } else if (!expectedFront && currentAssessment.side == DetectedCardSide.FRONT) {
                        "FRONT SIDE DETECTED — please turn the card over and show the BACK"
                    } else {
                        null
                    }

                // Only this frame's values are posted, so the UI always shows one frame's results
                // together.
                mainExecutor.execute {
                    frameCount = localFrameCount
                    brightness = frame.brightness
                    contrast = frame.contrast
                    cardScore = frame.cardScore
                    wrongSide = wrongSideDetected
                    // ready stays true on the capture frame, so the guide stays green while the
                    // capture runs.
                    ready = currentReady || captureNow
                    progress = if (wrongSideDetected) 0f else nextProgress
                    countdown = if (captureNow || wrongSideDetected) 0 else nextCountdown
                    // A wrong-side message comes first, then the frame's own quality message, then
                    // the side-check states. The classifier's reason is shown last.
                    status = wrongSideStatus ?: when {
                        !frame.cardPresent -> frame.message
                        !frame.usable -> frame.message
                        currentAssessment.side == DetectedCardSide.UNKNOWN ->
                            "Card detected — checking whether this is the ${if (expectedFront) "FRONT" else "BACK"}…"
                        captureNow -> "Correct side confirmed — capturing automatically…"
                        correctSideNow -> "${if (expectedFront) "Front" else "Back"} side confirmed — keep holding naturally"
                        correctSideWithinGrace -> "Correct side still confirmed — small hand movement is OK"
                        else -> currentAssessment.reason
                    }
                }

                // compareAndSet starts the capture once; from then on, later frames are dropped at
                // the top of the analyzer.
                if (captureNow && captureGate.compareAndSet(false, true)) {
                    mainExecutor.execute {
                        // captureToCache delivers its callbacks on the main executor, so onError
                        // can write Compose state directly.
                        captureToCache(
                            context = context,
                            controller = controller,
                            onSuccess = onCaptured,
                            onError = { message ->
                                accumulatedMs = 0L
                                lastGoodAt = 0L
                                // Reopened last, so the analyzer sees the cleared hold timer.
                                captureGate.set(false)
                                status = "Capture failed: $message"
                                ready = false
                                progress = 0f
                                countdown = 0
                            }
                        )
                    }
                }
            } catch (error: Throwable) {
                // The finally block below still closes the image, so analysis continues with later
                // frames.
                mainExecutor.execute {
                    status = "Analyzer error: ${error.message ?: error.javaClass.simpleName}"
                    ready = false
                }
            } finally {
                image.close()
            }
        }

        // The analyzer is set before binding, so the analysis use case has it as soon as the
        // camera starts.
        controller.setImageAnalysisAnalyzer(analysisExecutor, analyzer)
        try {
            // If binding throws, the camera does not start, and the message is shown as
            // fatalError.
            controller.bindToLifecycle(lifecycleOwner)
            status = "Camera ready — show the ${if (side == DocumentSide.FRONT) "FRONT" else "BACK"} of the Pakistani identity card"
        } catch (error: Throwable) {
            fatalError = error.message ?: "Unable to start camera"
            status = "Camera controller failed to bind"
        }

        // disposed is set first, so a classifier result that arrives during teardown is dropped.
        // shutdown lets a frame that is already running finish.
        onDispose {
            disposed = true
            controller.clearImageAnalysisAnalyzer()
            analysisExecutor.shutdown()
            controller.unbind()
            sideClassifier.close()
        }
    }

    // A wrong side takes priority over ready, so a frame that is both shows the warning colour.
    val guideColor: Color = when {
        wrongSide -> Color(0xFFFF3D00)
        ready -> Color(0xFF00E676)
        else -> Color.White
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view, so the PreviewView and its controller binding
        // survive recomposition. Keyed on that view, so a new side or lens shows its new PreviewView.
        key(previewView) { AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize()) }
        // Drawn after the preview, so the guide and its dimmed border lie on top of the camera
        // image.
        AlwaysVisibleCardGuide(guideColor)

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .background(Color(0xEE075B3A), RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "ACME ID SCANNER • شناختی اسکین",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                text = title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // The side label depends only on the side parameter, not on the classifier.
            Text(
                text = if (side == DocumentSide.FRONT) "SHOW FRONT • سامنے والا رخ دکھائیں" else "SHOW BACK • پچھلا رخ دکھائیں",
                color = Color(0xFFFFE082),
                fontWeight = FontWeight.Bold
            )
            Text(
                text = instructions,
                color = Color.White,
                fontSize = 13.sp
            )
            if (fatalError != null) {
                Text(
                    text = "ERROR: $fatalError",
                    color = Color.Yellow,
                    fontWeight = FontWeight.Black
                )
            }
        }

        // countdown is non-zero only while ready with time remaining and no capture starting, so
        // the number bubble hides during a capture and on a wrong side.
        if (countdown > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color(0xFF00C853).copy(alpha = 0.94f), CircleShape)
                    .padding(horizontal = 32.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = countdown.toString(),
                    color = Color.White,
                    fontSize = 50.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(10.dp)
                .background(Color(0xEE000000), RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The headline follows the same priority as the guide colour: wrong side, then ready,
            // then align.
            Text(
                text = when {
                    wrongSide -> "WRONG SIDE — TURN THE CARD • کارڈ پلٹیں"
                    ready -> "READY — HOLD STEADY • تیار — کارڈ سیدھا رکھیں"
                    else -> "ALIGN ID CARD • شناختی کارڈ فریم میں رکھیں"
                },
                color = when {
                    wrongSide -> Color(0xFFFF6E40)
                    ready -> Color(0xFF55FF91)
                    else -> Color(0xFFFFD54F)
                },
                fontSize = 19.sp,
                fontWeight = FontWeight.Black
            )
            // The second line comes from scanGuidanceUrdu, which matches keywords in the status
            // text.
            Text(
                text = "$status\n${scanGuidanceUrdu(status)}",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // The lambda reads progress when drawing, so progress updates redraw only the
            // indicator.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth()
            )
            // Raw frame metrics, shown only in debug builds.
            if (BuildConfig.DEBUG) {
                Text(
                    text = "frames: $frameCount  •  light: $brightness  •  detail: $contrast  •  card: $cardScore%  •  side: ${sideAssessment.side.name} ${sideAssessment.confidence}%",
                    color = Color(0xFFB3E5FC),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                text = "Green means the card side, position and image quality are acceptable. • سبز فریم کا مطلب ہے کہ رخ، پوزیشن اور تصویر کا معیار درست ہے۔",
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Dims everything outside a centred, card-shaped rectangle and outlines that rectangle with corner
 * brackets, using the colour chosen by the caller.
 */
@Composable
private fun AlwaysVisibleCardGuide(color: Color) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // The guide is 80% of the canvas width, and its height follows from the target aspect
        // ratio.
        val width = size.width * 0.80f
        // The width-to-height ratio of an ID-1 card (85.60 × 53.98 mm). On a 1080-px-wide canvas,
        // the guide is 864 × about 545 px.
        val height = width / CardGeometry.TARGET_ASPECT
        val left = (size.width - width) / 2f
        val top = (size.height - height) / 2f
        val right = left + width
        val bottom = top + height
        val shadow = Color.Black.copy(alpha = 0.32f)

        // The four shadow bands surround the guide. coerceAtLeast(0) keeps the sizes non-negative
        // when the guide is taller than a short, wide canvas, which makes top negative.
        drawRect(shadow, Offset.Zero, Size(size.width, top.coerceAtLeast(0f)))
        drawRect(shadow, Offset(0f, bottom), Size(size.width, (size.height - bottom).coerceAtLeast(0f)))
        drawRect(shadow, Offset(0f, top), Size(left.coerceAtLeast(0f), height))
        drawRect(shadow, Offset(right, top), Size((size.width - right).coerceAtLeast(0f), height))

        drawRoundRect(
            color = color,
            topLeft = Offset(left, top),
            size = Size(width, height),
            cornerRadius = CornerRadius(20.dp.toPx()),
            style = Stroke(width = 4.dp.toPx())
        )

        // Each corner gets two 32 dp lines drawn thicker than the outline, so the corners stand
        // out.
        val corner = 32.dp.toPx()
        val stroke = 6.dp.toPx()
        drawLine(color, Offset(left, top), Offset(left + corner, top), stroke)
        drawLine(color, Offset(left, top), Offset(left, top + corner), stroke)
        drawLine(color, Offset(right, top), Offset(right - corner, top), stroke)
        drawLine(color, Offset(right, top), Offset(right, top + corner), stroke)
        drawLine(color, Offset(left, bottom), Offset(left + corner, bottom), stroke)
        drawLine(color, Offset(left, bottom), Offset(left, bottom - corner), stroke)
        drawLine(color, Offset(right, bottom), Offset(right - corner, bottom), stroke)
        drawLine(color, Offset(right, bottom), Offset(right, bottom - corner), stroke)
    }
}

/**
 * Reads only the first plane, which for YUV_420_888 frames is luminance. usable is true only when
 * every check in the final when passes, and cardPresent is true whenever geometry was found.
 */
private fun inspectSimpleFrame(image: ImageProxy): SimpleFrameQuality {
    val plane = image.planes.firstOrNull()
        ?: return SimpleFrameQuality(false, false, "Waiting for camera image…", 0, 0, 0)
    val buffer = plane.buffer
    val width = image.width
    val height = image.height
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    // Normalises the rotation to 0..359; for example, -90 becomes 270.
    val rotation = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
    val uprightWidth = if (rotation == 90 || rotation == 270) height else width
    val uprightHeight = if (rotation == 90 || rotation == 270) width else height

    // Analyze an aspect-preserving grayscale preview.
    val targetWidth = min(360, uprightWidth).coerceAtLeast(120)
    val targetHeight = ((uprightHeight.toDouble() * targetWidth.toDouble()) / uprightWidth.coerceAtLeast(1).toDouble())
        .roundToInt()
        .coerceAtLeast(120)
    val gray = ByteArray(targetWidth * targetHeight)
    var sum = 0.0
    var sumSquares = 0.0

    // Maps normalised upright coordinates to raw buffer coordinates using the row and pixel
    // strides. For example, with rotation 90, upright (ux, uy) reads raw (uy, height − 1 − ux).
    // Coordinates or indices out of range read as 0.
    fun uprightY(nx: Float, ny: Float): Int {
        val ux = (nx.coerceIn(0f, 1f) * (uprightWidth - 1)).roundToInt()
        val uy = (ny.coerceIn(0f, 1f) * (uprightHeight - 1)).roundToInt()
        val (rawX, rawY) = when (rotation) {
            90 -> uy to (height - 1 - ux)
            180 -> (width - 1 - ux) to (height - 1 - uy)
            270 -> (width - 1 - uy) to ux
            else -> ux to uy
        }
        return if (rawX !in 0 until width || rawY !in 0 until height) {
            0
        } else {
            val index = rawY * rowStride + rawX * pixelStride
            // The absolute get leaves the buffer position unchanged, and "and 0xFF" turns the
            // signed byte into 0..255.
            if (index < 0 || index >= buffer.limit()) 0 else buffer.get(index).toInt() and 0xFF
        }
    }

    // Takes the nearest-neighbour sample at each output pixel centre, which is the reason for the
    // +0.5 offset.
    for (y in 0 until targetHeight) {
        val ny = (y + 0.5f) / targetHeight.toFloat()
        for (x in 0 until targetWidth) {
            val nx = (x + 0.5f) / targetWidth.toFloat()
            val luminance = uprightY(nx, ny)
            gray[y * targetWidth + x] = luminance.toByte()
            sum += luminance.toDouble()
            sumSquares += luminance.toDouble() * luminance
        }
    }

    val count = gray.size.coerceAtLeast(1)
    val mean = sum / count.toDouble()
    // max(0.0, …) guards against a slightly negative variance from floating-point rounding.
    val variance = max(0.0, sumSquares / count.toDouble() - mean * mean)
    val contrast = sqrt(variance)

    val cardMat = CardGeometry.grayMat(targetWidth, targetHeight, gray)
    // Any exception from detection is treated as "no card". The Mat is released afterwards either
    // way.
    val card = try {
        CardGeometry.detectGray(cardMat)
    } catch (_: Throwable) {
        null
    }
    cardMat.release()

    val brightnessLevel = mean.roundToInt()
    val contrastLevel = contrast.roundToInt()
    if (card == null) {
        return SimpleFrameQuality(
            usable = false,
            cardPresent = false,
            message = "No identity card detected — show all four card edges inside the guide",
            brightness = brightnessLevel,
            contrast = contrastLevel,
            cardScore = 0
        )
    }

    // Converts the card box to thumbnail pixels. The clamps keep x0 ≤ width − 2 and x1 ≥ x0 + 1
    // (and the same for y), so the box is at least one pixel across.
    val x0 = ((card.centerX - card.widthRatio / 2f) * targetWidth).roundToInt().coerceIn(0, targetWidth - 2)
    val x1 = ((card.centerX + card.widthRatio / 2f) * targetWidth).roundToInt().coerceIn(x0 + 1, targetWidth)
    val y0 = ((card.centerY - card.heightRatio / 2f) * targetHeight).roundToInt().coerceIn(0, targetHeight - 2)
    val y1 = ((card.centerY + card.heightRatio / 2f) * targetHeight).roundToInt().coerceIn(y0 + 1, targetHeight)

    var cardSum = 0.0
    var cardSumSquares = 0.0
    var cardCount = 0
    var internalEdges = 0
    var edgeTests = 0
    var glare = 0
    var dark = 0
    val threshold = 14
    // Samples every second pixel. Each sample is compared with the pixel two steps right and two
    // steps down inside the box, and a difference of at least 14 counts as an edge. Values of 250
    // or more count as glare, and values of 28 or less count as dark.
    for (y in y0 until y1 step 2) {
        for (x in x0 until x1 step 2) {
            val value = gray[y * targetWidth + x].toInt() and 0xFF
            cardSum += value.toDouble()
            cardSumSquares += value.toDouble() * value
            cardCount += 1
            if (value >= 250) glare += 1
            if (value <= 28) dark += 1
            if (x + 2 < x1) {
                val right = gray[y * targetWidth + x + 2].toInt() and 0xFF
                if (abs(value - right) >= threshold) internalEdges += 1
                edgeTests += 1
            }
            if (y + 2 < y1) {
                val down = gray[(y + 2) * targetWidth + x].toInt() and 0xFF
                if (abs(value - down) >= threshold) internalEdges += 1
                edgeTests += 1
            }
        }
    }
    // If nothing was sampled, these fall back to the whole-frame mean and contrast.
    val cardMean = if (cardCount == 0) mean else cardSum / cardCount.toDouble()
    val cardContrast = if (cardCount == 0) contrast else sqrt(max(0.0, cardSumSquares / cardCount.toDouble() - cardMean * cardMean))
    val normalizedEdgeDensity = if (edgeTests == 0) 0.0 else internalEdges.toDouble() / edgeTests.toDouble()
    val glareRatio = if (cardCount == 0) 0.0 else glare.toDouble() / cardCount.toDouble()
    val darkRatio = if (cardCount == 0) 0.0 else dark.toDouble() / cardCount.toDouble()
    val cardBrightness = cardMean.roundToInt()
    val cardDetailRounded = cardContrast.roundToInt()

    // Position is measured as a fraction of the frame: the centre must lie roughly in the middle
    // quarter, and the width must be between 58% and 96% of the frame.
    val centeredX = card.centerX in 0.37f..0.63f
    val centeredY = card.centerY in 0.36f..0.64f
    val tooSmall = card.widthRatio < 0.58f
    val tooLarge = card.widthRatio > 0.96f || card.heightRatio > 0.72f
    val shapeOkay = card.score >= 58 && card.rectangularity >= 0.64f

    // The first failing check decides the message. For example, a card at centerX 0.3 with
    // widthRatio 0.5 is told to move closer before it is told to move right.
    return when {
        tooSmall -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected — move closer until it fills the guide")
        tooLarge -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected — move slightly back so all four edges are visible")
        card.centerX < 0.37f -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected — move it slightly right")
        card.centerX > 0.63f -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected — move it slightly left")
        card.centerY < 0.36f -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected — move it slightly down")
        card.centerY > 0.64f -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected — move it slightly up")
        !(centeredX && centeredY) -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Center the card inside the guide")
        !shapeOkay -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "I can see the card — show all four corners clearly")
        // The ratios are fractions of the sampled card pixels, so more than 16% near-white fails
        // here.
        glareRatio > 0.16 -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected, but glare covers too much text — tilt the card slightly")
        darkRatio > 0.18 -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected, but a hand/shadow covers too much of it — change the angle slightly")
        // A blank card may still look rectangular, so require text-like internal edge density.
        normalizedEdgeDensity < 0.026 -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected, but small printed text is not clear enough — move closer and hold naturally")
        // These bounds apply to the mean of the card box, not to the whole-frame brightness.
        cardMean < 32.0 -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected, but it is too dark — add light")
        cardMean > 238.0 -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected, but glare is too strong — tilt it slightly")
        cardContrast < 15.0 -> simpleFrameResult(cardBrightness, cardDetailRounded, card, false, "Card detected, but details are soft — move closer or hold briefly")
        else -> simpleFrameResult(cardBrightness, cardDetailRounded, card, true, "Card and text detail look good — hold naturally for capture")
    }
}

/**
 * Used only once a card was found, so cardPresent is always true. The geometry is passed on for
 * cropping before the side check.
 */
private fun simpleFrameResult(
    brightness: Int,
    contrast: Int,
    geometry: CardGeometryResult,
    usable: Boolean,
    message: String
): SimpleFrameQuality = SimpleFrameQuality(
    usable = usable,
    cardPresent = true,
    message = message,
    brightness = brightness,
    contrast = contrast,
    cardScore = geometry.score,
    geometry = geometry
)

/**
 * Builds an opaque grayscale crop of the card with 5% horizontal and 7% vertical padding. The
 * output is 520 to 900 pixels wide and 280 to 720 pixels tall. For example, a 700×440 crop stays
 * 700×440, while a 400-pixel-wide crop is scaled up to 520 wide.
 */
private fun extractDetectedCardBitmap(image: ImageProxy, geometry: CardGeometryResult): Bitmap? {
    val plane = image.planes.firstOrNull() ?: return null
    val buffer = plane.buffer
    val width = image.width
    val height = image.height
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    val rotation = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
    val uprightWidth = if (rotation == 90 || rotation == 270) height else width
    val uprightHeight = if (rotation == 90 || rotation == 270) width else height
    val pad = 0.05f
    // The clamps keep the crop inside the frame and at least 1% of it wide and tall.
    val x0 = (geometry.centerX - geometry.widthRatio / 2f - geometry.widthRatio * pad).coerceIn(0f, 0.98f)
    val x1 = (geometry.centerX + geometry.widthRatio / 2f + geometry.widthRatio * pad).coerceIn(x0 + 0.01f, 1f)
    val y0 = (geometry.centerY - geometry.heightRatio / 2f - geometry.heightRatio * 0.07f).coerceIn(0f, 0.98f)
    val y1 = (geometry.centerY + geometry.heightRatio / 2f + geometry.heightRatio * 0.07f).coerceIn(y0 + 0.01f, 1f)
    val cropW = ((x1 - x0) * uprightWidth).coerceAtLeast(1f)
    val cropH = ((y1 - y0) * uprightHeight).coerceAtLeast(1f)
    val outW = min(900, max(520, cropW.roundToInt()))
    // Height follows the crop's aspect ratio until it reaches the 280..720 clamp, which then
    // stretches the image.
    val outH = (outW * cropH / cropW).roundToInt().coerceIn(280, 720)
    val pixels = IntArray(outW * outH)

    // The same upright-to-raw mapping as in inspectSimpleFrame, applied to the full-resolution
    // frame.
    fun uprightY(nx: Float, ny: Float): Int {
        val ux = (nx.coerceIn(0f, 1f) * (uprightWidth - 1)).roundToInt()
        val uy = (ny.coerceIn(0f, 1f) * (uprightHeight - 1)).roundToInt()
        val (rawX, rawY) = when (rotation) {
            90 -> uy to (height - 1 - ux)
            180 -> (width - 1 - ux) to (height - 1 - uy)
            270 -> (width - 1 - uy) to ux
            else -> ux to uy
        }
        return if (rawX !in 0 until width || rawY !in 0 until height) {
            0
        } else {
            val index = rawY * rowStride + rawX * pixelStride
            if (index < 0 || index >= buffer.limit()) 0 else buffer.get(index).toInt() and 0xFF
        }
    }

    for (y in 0 until outH) {
        val ny = y0 + (y1 - y0) * ((y + 0.5f) / outH.toFloat())
        for (x in 0 until outW) {
            val nx = x0 + (x1 - x0) * ((x + 0.5f) / outW.toFloat())
            val value = uprightY(nx, ny)
            // Copies the luminance into R, G and B under a fully opaque alpha, packed as ARGB.
            pixels[y * outW + x] = (0xFF shl 24) or (value shl 16) or (value shl 8) or value
        }
    }
    return Bitmap.createBitmap(pixels, outW, outH, Bitmap.Config.ARGB_8888)
}

/**
 * Saves a full-quality capture to a cache file with a random UUID name. Both callbacks run on the
 * main executor, and success passes the file's absolute path.
 */
private fun captureToCache(
    context: Context,
    controller: LifecycleCameraController,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    val file = File(context.cacheDir, "capture-${UUID.randomUUID()}.jpg")
    val options = ImageCapture.OutputFileOptions.Builder(file).build()
    controller.takePicture(
        options,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                onSuccess(file.absolutePath)
            }

            override fun onError(exception: ImageCaptureException) {
                onError(exception.message ?: "Image capture failed")
            }
        }
    )
}


/**
 * The first keyword that matches decides the result, so order matters. For example, "glare covers
 * too much text — tilt the card slightly" matches "glare" before it reaches "turn", and the
 * wrong-side statuses reach the "turn" branch. Statuses with no keyword fall through to the
 * general line.
 */
private fun scanGuidanceUrdu(message: String): String = when {
    message.contains("No identity card", ignoreCase = true) -> "کارڈ کے چاروں کنارے فریم کے اندر دکھائیں"
    message.contains("move closer", ignoreCase = true) -> "کارڈ کو کیمرے کے تھوڑا قریب لائیں"
    message.contains("move slightly back", ignoreCase = true) -> "کارڈ کو تھوڑا پیچھے کریں تاکہ چاروں کنارے نظر آئیں"
    message.contains("move it slightly right", ignoreCase = true) -> "کارڈ کو تھوڑا دائیں کریں"
    message.contains("move it slightly left", ignoreCase = true) -> "کارڈ کو تھوڑا بائیں کریں"
    message.contains("move it slightly down", ignoreCase = true) -> "کارڈ کو تھوڑا نیچے کریں"
    message.contains("move it slightly up", ignoreCase = true) -> "کارڈ کو تھوڑا اوپر کریں"
    message.contains("four corners", ignoreCase = true) -> "چاروں کونے واضح رکھیں"
    message.contains("glare", ignoreCase = true) -> "چمک کم کرنے کے لیے کارڈ کا زاویہ بدلیں"
    message.contains("shadow", ignoreCase = true) -> "ہاتھ یا سایہ متن کے اوپر نہ آنے دیں"
    message.contains("printed text", ignoreCase = true) || message.contains("details are soft", ignoreCase = true) -> "متن واضح رکھنے کے لیے قریب لائیں اور ایک لمحہ ساکن رکھیں"
    message.contains("too dark", ignoreCase = true) -> "روشنی بہتر کریں"
    message.contains("look good", ignoreCase = true) -> "کارڈ قدرتی طور پر ساکن رکھیں، تصویر خود لی جائے گی"
    message.contains("wrong", ignoreCase = true) || message.contains("turn", ignoreCase = true) -> "براہ کرم کارڈ پلٹیں"
    else -> "کارڈ فریم کے اندر رکھیں اور ہدایات پر عمل کریں"
}

package pk.brinozo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pk.brinozo.model.VerificationDecision
import pk.brinozo.model.VerificationState
import pk.brinozo.model.VerificationState.Step

/** Card photos and the selfie are drawn here: a pale card on a dark desk, a painted face. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerificationViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val records = File(app.filesDir, "verification_records")

    @Test
    fun consentRejectsShortNumberAndKeepsDigitsOfValidOne() {
        val vm = VerificationViewModel(app)
        vm.acceptConsent("12-345")
        assertEquals(Step.CONSENT, vm.state.value.step)
        assertNotNull(vm.state.value.error)

        vm.acceptConsent("12345-1234567-1")
        with(vm.state.value) {
            assertEquals(Step.SCAN_FRONT, step)
            assertTrue(consentGiven)
            assertEquals("1234512345671", enteredIdentityNumber)
            assertNull(error)
        }
    }

    @Test
    fun capturesAreStoredUnderTheSessionFolderAndSourcesRemoved() {
        val vm = consented()
        val front = photo("f", card(front = true))
        vm.onFrontCaptured(front.path)
        val stored = File(vm.state.value.frontPath!!)
        assertEquals(Step.SCAN_FRONT_COMPLETE, vm.state.value.step)
        assertEquals("front.jpg", stored.name)
        assertEquals(records, stored.parentFile!!.parentFile)
        assertTrue(stored.length() > 0)
        assertFalse(front.exists())

        vm.continueAfterFrontComplete()
        assertEquals(Step.SCAN_BACK, vm.state.value.step)
        vm.onBackCaptured(File(app.cacheDir, "missing.jpg").path)
        assertEquals("Could not store back image: Captured image is missing", vm.state.value.error)
        assertEquals(Step.SCAN_BACK, vm.state.value.step)
        vm.onBackCaptured(photo("b", card(front = false)).path)
        assertEquals(File(stored.parentFile, "back.jpg").path, vm.state.value.backPath)
    }

    @Test
    fun analysisReachesReviewWithPortraitCodeAndSides() {
        val vm = reviewed()
        val state = vm.state.value
        val document = state.document!!
        assertFalse(state.analyzing)
        assertTrue(document.portraitFound)
        assertNotNull(state.idPortraitPreview)
        assertEquals(CARD_NUMBER.filter { it.isDigit() }, document.qrRawValue)
        assertEquals(true, document.frontSideCorrect)
        assertEquals(true, document.backSideCorrect)
        assertTrue(document.frontQuality.blurVariance > 0.0)
        assertTrue(File(File(state.frontPath!!).parentFile, "document.json").exists())
        // Whatever parsing gives, a missing field is named in the notes and blocks the capture step.
        assertEquals(document.data.presentAddress == null, document.notes.any { it.contains("Present Address was not confidently extracted") })
        assertTrue(document.data.name != null || !document.captureRequirementsPassed)
    }

    @Test
    fun analysisOfAnUnreadableImageReportsItsError() {
        val vm = consented()
        vm.onFrontCaptured(photo("f", card(front = true)).path)
        vm.continueAfterFrontComplete()
        vm.onBackCaptured(File(app.cacheDir, "b.jpg").apply { writeText("not an image") }.path)
        vm.continueAfterBackComplete()
        assertTrue(vm.state.value.analyzing)
        await(vm) { !it.analyzing }
        assertEquals(Step.SCAN_BACK_COMPLETE, vm.state.value.step)
        assertEquals("Could not read the back image", vm.state.value.error)
    }

    @Test
    fun recaptureOfOneSideKeepsTheOtherAndAnalysesAgain() {
        val vm = reviewed()
        val back = vm.state.value.backPath!!
        val oldFront = File(vm.state.value.frontPath!!)
        vm.recaptureFront()
        with(vm.state.value) {
            assertEquals(Step.SCAN_FRONT, step)
            assertNull(frontPath)
            assertEquals(back, backPath)
            assertNull(document)
        }
        assertFalse(oldFront.exists())
        assertFalse(File(oldFront.parentFile, "document.json").exists())

        // The new front is taken in poor light: the review names it and holds the capture step.
        vm.onFrontCaptured(photo("f2", card(front = true).also { Canvas(it).drawColor(Color.argb(200, 0, 0, 0)) }).path)
        vm.continueAfterFrontComplete()
        assertTrue(vm.state.value.analyzing)
        await(vm) { it.step == Step.DOCUMENT_REVIEW }
        assertEquals(back, vm.state.value.backPath)
        val document = vm.state.value.document!!
        assertFalse(document.frontQuality.passed)
        assertTrue("Front image is too dark." in document.notes)
        assertFalse(document.captureRequirementsPassed)
    }

    @Test
    fun addressEditsReplaceNotesAndConfidence() {
        val vm = reviewed()
        vm.updateAddresses("  House 5\n Street 2 ", "")
        val document = vm.state.value.document!!
        assertEquals("House 5 Street 2", document.data.presentAddress)
        assertNull(document.data.permanentAddress)
        assertEquals(100, document.data.fieldConfidence["presentAddress"])
        assertNull(document.data.fieldConfidence["permanentAddress"])
        assertFalse(document.notes.any { it.contains("Present Address was not confidently extracted") })
        assertFalse(document.notes.any { it.contains("Permanent Address was not confidently extracted") })
        assertTrue("Present Address reviewed/edited by user." in document.notes)

        vm.updateAddresses("House 5 Street 2", "")
        assertEquals(1, vm.state.value.document!!.notes.count { it == "Present Address reviewed/edited by user." })
        val saved = File(File(vm.state.value.frontPath!!).parentFile, "document.json").readText()
        assertTrue(saved.contains("House 5 Street 2"))
    }

    @Test
    fun continueToLivenessRefusesANumberThatDoesNotMatchTheCard() {
        val vm = reviewed(entered = "99999-9999999-9")
        vm.continueToLiveness()
        assertEquals(Step.DOCUMENT_REVIEW, vm.state.value.step)
        assertTrue(vm.state.value.error!!.contains("does not match the number you entered"))
    }

    @Test
    fun livenessThenComparisonEndsInResultWithTheMissingModelError() {
        val vm = reviewed()
        val selfie = photo("selfie", selfie())
        vm.onLivenessCaptured(selfie.path)
        with(vm.state.value) {
            assertEquals(Step.FACE_COMPARISON, step)
            assertTrue(livenessPassed)
            assertTrue(busy)
        }
        vm.beginFaceComparison()
        await(vm) { it.step == Step.RESULT }
        with(vm.state.value) {
            assertTrue(error, error!!.contains("face_recognition_sface_2021dec.onnx"))
            assertNull(faceMatch)
            assertEquals(0, faceMatchAttempts)
            // Liveness passed, so the open document checks send it to review rather than failing.
            assertEquals(VerificationDecision.MANUAL_REVIEW, decision())
        }

        vm.retryFaceVerification()
        assertEquals(Step.LIVENESS, vm.state.value.step)
        assertNull(vm.state.value.selfiePath)
        assertFalse(selfie.exists())
    }

    @Test
    fun fourthFaceMatchAttemptIsRefused() {
        val vm = consented()
        val selfie = photo("selfie", selfie())
        vm.onLivenessCaptured(selfie.path)
        // Three completed comparisons need the recognition model, which is not on this machine.
        setState(vm, vm.state.value.copy(step = Step.RESULT, faceMatchAttempts = 3))
        vm.retryFaceVerification()
        assertEquals(Step.RESULT, vm.state.value.step)
        assertEquals("Three face-match attempts have been used. Please restart identity registration.", vm.state.value.error)
        assertTrue(selfie.exists())
    }

    @Test
    fun startOverClearsStateAndUsesANewSessionFolder() {
        val vm = consented()
        vm.onFrontCaptured(photo("f", card(front = true)).path)
        val firstSession = File(vm.state.value.frontPath!!).parentFile
        val selfie = photo("selfie", selfie())
        vm.onLivenessCaptured(selfie.path)
        vm.startOver()
        assertEquals(VerificationState(), vm.state.value)
        assertFalse(selfie.exists())

        vm.acceptConsent(CARD_NUMBER)
        vm.onFrontCaptured(photo("f", card(front = true)).path)
        assertNotEquals(firstSession, File(vm.state.value.frontPath!!).parentFile)
    }

    @Test
    fun sessionFoldersOlderThanAWeekAreRemovedOnStart() {
        val old = File(records, "old").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 8 * DAY) }
        val recent = File(records, "recent").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 6 * DAY) }
        VerificationViewModel(app)
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }

    private fun consented(entered: String = CARD_NUMBER) = VerificationViewModel(app).apply { acceptConsent(entered) }

    private fun reviewed(entered: String = CARD_NUMBER): VerificationViewModel = consented(entered).apply {
        onFrontCaptured(photo("f", card(front = true)).path)
        continueAfterFrontComplete()
        onBackCaptured(photo("b", card(front = false)).path)
        continueAfterBackComplete()
        await(this) { !it.analyzing }
        assertEquals(state.value.error, Step.DOCUMENT_REVIEW, state.value.step)
    }

    private fun setState(vm: VerificationViewModel, state: VerificationState) {
        val field = VerificationViewModel::class.java.getDeclaredField("_state").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(vm) as kotlinx.coroutines.flow.MutableStateFlow<VerificationState>).value = state
    }

    // Analysis and comparison resume on the main looper, with delays measured on its clock.
    private fun await(vm: VerificationViewModel, done: (VerificationState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 120_000
        while (!done(vm.state.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out in ${vm.state.value.step}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun photo(name: String, bitmap: Bitmap): File = File(app.cacheDir, "$name.jpg").apply {
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    private fun card(front: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(55, 55, 60))
        canvas.drawRect(150f, 153f, 1250f, 847f, paint(Color.rgb(205, 225, 210)))
        val text = paint(Color.rgb(20, 30, 25)).apply { textSize = 34f }
        val lines = if (front) {
            drawFace(canvas, 1050f, 470f, 220f)
            listOf(
                "PAKISTAN National Identity Card", "Name", "Muhammad Ali Khan", "Father Name", "Ahmed Khan",
                "Gender M", "Identity Number $CARD_NUMBER", "Date of Birth 01.01.1990",
                "Date of Issue 01.01.2020", "Date of Expiry 01.01.2030",
            )
        } else {
            val matrix = QRCodeWriter().encode(CARD_NUMBER.filter { it.isDigit() }, BarcodeFormat.QR_CODE, 240, 240)
            val pixels = IntArray(240 * 240) { if (matrix[it % 240, it / 240]) Color.BLACK else Color.WHITE }
            canvas.drawBitmap(Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888), 960f, 420f, null)
            listOf("Present Address", "House 5 Street 2 Lahore", "Permanent Address", "House 9 Mall Road Lahore", "Registrar General of Pakistan")
        }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 200f, 230f + i * 60f, text) }
        return bitmap
    }

    private fun selfie(): Bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        canvas.drawColor(Color.rgb(200, 215, 205))
        drawFace(canvas, 240f, 320f, 260f)
    }

    // A frontal face with the light and dark regions face cascades look for, painted at a quarter
    // size and scaled up so its edges are soft as in a photo.
    private fun drawFace(canvas: Canvas, cx: Float, cy: Float, w: Float) {
        val h = w * 1.25f
        val box = RectF(cx - w * 0.65f, cy - w * 0.8f, cx + w * 0.65f, cy + w * 0.7f)
        val small = Bitmap.createBitmap((box.width() / 4).toInt(), (box.height() / 4).toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(small).apply { scale(0.25f, 0.25f); translate(-box.left, -box.top) }
        fun oval(color: Int, x: Float, y: Float, ow: Float, oh: Float) = c.drawOval(RectF(x, y, x + ow, y + oh), paint(color))
        fun rect(color: Int, x: Float, y: Float, rw: Float, rh: Float) = c.drawRect(x, y, x + rw, y + rh, paint(color))
        oval(Color.rgb(50, 35, 25), cx - w / 2 - w / 12, cy - h * 0.6f, w + w / 6, h * 0.78f)
        oval(Color.rgb(200, 160, 130), cx - w / 2, cy - h / 2 + h / 12, w, h - h / 12)
        oval(Color.rgb(215, 175, 145), cx - w / 3, cy - h / 3, w * 2 / 3, h * 3 / 4)
        for (side in listOf(-1, 1)) {
            val ex = cx + side * w * 0.2f
            val ey = cy - h * 0.05f
            oval(Color.rgb(120, 95, 80), ex - w * 0.17f, ey - h * 0.085f, w * 0.34f, h * 0.17f)
            oval(Color.rgb(40, 25, 20), ex - w / 14, ey - h / 32, w / 7, h / 16)
            rect(Color.rgb(45, 30, 20), ex - w / 8, ey - h * 0.12f, w / 4, h / 20)
        }
        rect(Color.rgb(248, 213, 183), cx - w / 24, cy - h * 0.05f, w / 12, h / 5)
        oval(Color.rgb(110, 70, 60), cx - w / 10, cy + h / 8, w / 5, h / 22)
        oval(Color.rgb(100, 40, 40), cx - w / 7, cy + h * 0.29f, w * 2 / 7, h / 14)
        canvas.drawBitmap(small, null, box, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    private fun paint(color: Int) = Paint().apply { this.color = color; isAntiAlias = true }

    private companion object {
        const val CARD_NUMBER = "12345-1234567-1"
        const val DAY = 24L * 60 * 60 * 1000
    }
}

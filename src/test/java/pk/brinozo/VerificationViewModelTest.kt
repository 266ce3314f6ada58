/*
 * Drives VerificationViewModel through the identity capture flow: consent with a typed card
 * number, front and back capture, background document analysis, address edits, liveness, face
 * comparison, restart and cleanup of old session folders. Test images are drawn in memory, written
 * as PNG files to the cache directory and handed over by path, and each test then checks the state
 * flow and the files under filesDir/verification_records. Analysis and comparison finish
 * asynchronously, so await pumps the main looper until a predicate on the state holds. The
 * consented and reviewed helpers replay the earlier steps in the order the view model needs them,
 * and setState writes the private state flow by reflection to reach a state these tests cannot
 * produce.
 */
package pk.brinozo

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color as JColor
import java.awt.image.BufferedImage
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
import pk.brinozo.TestImages.face
import pk.brinozo.TestImages.text
import pk.brinozo.TestImages.toPng
import pk.brinozo.model.VerificationDecision
import pk.brinozo.model.VerificationState
import pk.brinozo.model.VerificationState.Step

/** Card photos and the selfie are drawn here: a pale card on a dark desk, a painted face. */
@RunWith(RobolectricTestRunner::class)
class VerificationViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Root of the session folders; each session gets its own subfolder, which is why the stored
     * front image's grandparent is compared with this folder.
     */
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
        // Nothing is ever written at this cache path, so the view model reports it as missing.
        vm.onBackCaptured(File(app.cacheDir, "missing.jpg").path)
        assertEquals("Could not store back image: Captured image is missing", vm.state.value.error)
        assertEquals(Step.SCAN_BACK, vm.state.value.step)
        vm.onBackCaptured(photo("b", card(front = false)).path)
        assertEquals(File(stored.parentFile, "back.jpg").path, vm.state.value.backPath)
    }

    @Test
    fun analysisReachesReviewWithPortraitCodeAndSidesAndReportsTheRecordError() {
        // A folder where document.json should go makes the record unwritable; review still opens.
        val vm = reviewed(blockRecord = true)
        val state = vm.state.value
        assertTrue(state.error!!.startsWith("Document was analyzed, but the English structured record could not be stored"))
        val document = state.document!!
        assertFalse(state.analyzing)
        assertTrue(document.portraitFound)
        assertNotNull(state.idPortraitPreview)
        assertEquals(QR_PAYLOAD, document.qrRawValue)
        assertEquals(true, document.frontSideCorrect)
        assertEquals(true, document.backSideCorrect)
        assertTrue(document.frontQuality.blurVariance > 0.0)
        // Whatever parsing gives, a missing field is named in the notes and blocks the capture step.
        assertEquals(document.data.presentAddress == null, document.notes.any { it.contains("Present Address was not confidently extracted") })
        assertTrue(document.data.name != null || !document.captureRequirementsPassed)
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
        vm.onFrontCaptured(photo("f2", card(front = true, shade = 200)).path)
        vm.continueAfterFrontComplete()
        // analyzing is already true before the looper runs, so the flag is set during this call.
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
            assertFalse(busy)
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
        vm.beginFaceComparison()
        vm.startOver()
        // The comparison begun before is cancelled and writes nothing into the new session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(VerificationState(), vm.state.value)
        assertFalse(selfie.exists())

        vm.acceptConsent(CARD_NUMBER)
        vm.onFrontCaptured(photo("f", card(front = true)).path)
        assertNotEquals(firstSession, File(vm.state.value.frontPath!!).parentFile)
    }

    @Test
    fun sessionFoldersOlderThanAWeekAreRemovedOnStart() {
        // Folder ages are set with setLastModified: the one 8 days old is removed and the one 6
        // days old kept when a view model is constructed, so the cutoff falls between six and
        // eight days.
        val old = File(records, "old").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 8 * DAY) }
        val recent = File(records, "recent").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 6 * DAY) }
        VerificationViewModel(app)
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }

    /**
     * A fresh view model past consent; by default it enters the number printed on the drawn card.
     */
    private fun consented(entered: String = CARD_NUMBER) = VerificationViewModel(app).apply { acceptConsent(entered) }

    /**
     * Replays the steps in the order the view model needs: front, continue, back, continue, then a
     * wait for analysis. With blockRecord a directory is created at the document.json path before
     * analysis, so writing the record fails. The final assertion uses the state error as its
     * message, so a failed analysis reports why.
     */
    private fun reviewed(entered: String = CARD_NUMBER, blockRecord: Boolean = false): VerificationViewModel = consented(entered).apply {
        onFrontCaptured(photo("f", card(front = true)).path)
        if (blockRecord) File(File(state.value.frontPath!!).parentFile, "document.json").mkdirs()
        continueAfterFrontComplete()
        onBackCaptured(photo("b", card(front = false)).path)
        continueAfterBackComplete()
        await(this) { !it.analyzing }
        assertEquals(state.value.error, Step.DOCUMENT_REVIEW, state.value.step)
    }

    private fun setState(vm: VerificationViewModel, state: VerificationState) {
        // Reaches the private _state MutableStateFlow by reflection; this stops working if the
        // field is renamed or changes type.
        val field = VerificationViewModel::class.java.getDeclaredField("_state").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(vm) as kotlinx.coroutines.flow.MutableStateFlow<VerificationState>).value = state
    }

    // Analysis and comparison resume on the main looper, with delays measured on its clock.
    private fun await(vm: VerificationViewModel, done: (VerificationState) -> Boolean) {
        // Polls for up to two minutes of wall time; each round moves the looper clock on by 100 ms
        // and sleeps 20 ms so background work can post its result.
        val deadline = System.currentTimeMillis() + 120_000
        while (!done(vm.state.value)) {
            check(System.currentTimeMillis() < deadline) { "Timed out in ${vm.state.value.step}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Writes the image as a PNG in the cache; the view model receives this path and is expected to
     * delete the file once it has stored it.
     */
    private fun photo(name: String, image: BufferedImage): File = File(app.cacheDir, "$name.png").also { image.toPng(it) }

    /**
     * Draws a 1400x1000 dark desk with an 1100x694 pale card at (150, 153). The front adds a
     * painted face and ten text lines; the back adds a QR code of QR_PAYLOAD on a white square at
     * (960, 420) and five text lines. Lines start at y 230 and step by 60, so the tenth front line
     * sits at y 770, inside the card, whose bottom edge is at 847.
     */
    private fun card(front: Boolean, shade: Int = 0): BufferedImage = TestImages.draw(1400, 1000, JColor(55, 55, 60)) {
        color = JColor(205, 225, 210)
        fillRect(150, 153, 1100, 694)
        val lines = if (front) {
            face(1050, 470, 220)
            listOf(
                "PAKISTAN National Identity Card", "Name", "Muhammad Ali Khan", "Father Name", "Ahmed Khan",
                "Gender M", "Identity Number $CARD_NUMBER", "Date of Birth 01.01.1990",
                "Date of Issue 01.01.2020", "Date of Expiry 01.01.2030",
            )
        } else {
            val matrix = QRCodeWriter().encode(QR_PAYLOAD, BarcodeFormat.QR_CODE, 240, 240)
            color = JColor.WHITE
            fillRect(960, 420, 240, 240)
            color = JColor.BLACK
            // The writer was asked for 240x240, the size of the white square, so copying the bit
            // matrix one pixel per set bit fills that square exactly.
            for (x in 0 until 240) for (y in 0 until 240) if (matrix[x, y]) fillRect(960 + x, 420 + y, 1, 1)
            listOf("Present Address", "House 5 Street 2 Lahore", "Permanent Address", "House 9 Mall Road Lahore", "Registrar General of Pakistan")
        }
        lines.forEachIndexed { i, line -> text(line, 200, 230 + i * 60, 34) }
        // A shaded photo: black laid over the whole picture at the given opacity.
        color = JColor(0, 0, 0, shade)
        fillRect(0, 0, 1400, 1000)
    }

    /**
     * A 480x640 portrait frame holding only a painted face, used as the liveness capture.
     */
    private fun selfie(): BufferedImage = TestImages.draw(480, 640) { face(240, 330, 240) }

    /**
     * CARD_NUMBER is the dashed form and QR_PAYLOAD the same 13 digits, so the QR read from the
     * back matches the entered number. DAY is milliseconds per day: 24 * 60 * 60 * 1000 =
     * 86,400,000.
     */
    private companion object {
        const val CARD_NUMBER = "12345-1234567-1"
        const val QR_PAYLOAD = "1234512345671"
        const val DAY = 24L * 60 * 60 * 1000
    }
}

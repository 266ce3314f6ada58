/*
 * Exercises SFaceMatcher on a drawn portrait, without the SFace model in the app's assets.
 * Comparing two faces that are both found fails when the model file is loaded. A selfie with no
 * face fails earlier, with its own message. The private alignFace step is reached through
 * reflection to check where it places the eyes.
 */
package pk.brinozo.face

import android.graphics.Bitmap
import java.io.File
import java.io.FileNotFoundException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pk.brinozo.TestImages
import pk.brinozo.TestImages.face
import pk.brinozo.TestImages.toBitmap
import pk.brinozo.TestImages.toPng

@RunWith(RobolectricTestRunner::class)
class SFaceMatcherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val portrait = TestImages.draw(480, 640) { face(240, 330, 240) }

    private fun compare(selfie: java.awt.image.BufferedImage) = runBlocking {
        // The portrait goes in as a bitmap and the selfie as a PNG file in the cache directory;
        // runCatching turns any thrown error into a failed Result for the tests to inspect.
        runCatching { SFaceMatcher(context).compare(portrait.toBitmap(), selfie.toPng(File(context.cacheDir, "selfie.png"))) }
    }

    @Test
    fun reportsTheMissingModelAsAnError() {
        // Both faces are found and aligned; the SFace model is not in the app's assets.
        val error = compare(portrait).exceptionOrNull()
        assertTrue("$error", error is FileNotFoundException)
        // The message names the missing model file, so a different FileNotFoundException would not
        // pass.
        assertTrue("$error", error!!.message!!.contains("face_recognition_sface_2021dec.onnx"))
    }

    @Test
    fun alignmentPutsEachEyeOnItsTemplatePoint() = runBlocking {
        // The model is missing, so the aligned face that it would read is looked at directly.
        OpenCvBootstrap.ensureLoaded()
        // alignFace is a suspend function, so its JVM signature takes a Continuation as its last
        // parameter.
        val alignFace = SFaceMatcher::class.java.getDeclaredMethod("alignFace", Bitmap::class.java, Continuation::class.java)
            .apply { isAccessible = true }
        // suspendCoroutineUninterceptedOrReturn hands over the current continuation; if the method
        // returns without suspending, its returned Mat is used directly.
        val aligned = suspendCoroutineUninterceptedOrReturn<Mat> { alignFace.invoke(SFaceMatcher(context), portrait.toBitmap(), it) }
        // These are the two eye points the aligned face should hold; each is searched for a dark
        // pupil in a 13 x 13 window around it.
        for ((x, y) in listOf(38 to 52, 74 to 52)) {
            // Each pixel's channels are averaged, and the smallest average in the window must fall
            // under 60.
            val darkest = (y - 6..y + 6).minOf { row -> (x - 6..x + 6).minOf { aligned.get(row, it).average() } }
            assertTrue("pupil near ($x, $y): $darkest", darkest < 60)
        }
    }

    @Test
    fun aSelfieWithoutAFaceIsAnError() {
        val error = compare(TestImages.draw(480, 640) {}).exceptionOrNull()
        // Without a face in the selfie, the comparison fails with this message before the model is
        // ever needed.
        assertEquals("No face detected for face matching", error?.message)
    }
}

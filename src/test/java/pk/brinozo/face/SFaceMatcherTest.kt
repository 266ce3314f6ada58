package pk.brinozo.face

import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
        runCatching { SFaceMatcher(context).compare(portrait.toBitmap(), selfie.toPng(File(context.cacheDir, "selfie.png"))) }
    }

    @Test
    fun reportsTheMissingModelAsAnError() {
        // Both faces are found and aligned; the SFace model is not in the app's assets.
        val error = compare(portrait).exceptionOrNull()
        assertTrue("$error", error is FileNotFoundException)
        assertTrue("$error", error!!.message!!.contains("face_recognition_sface_2021dec.onnx"))
    }

    @Test
    fun aSelfieWithoutAFaceIsAnError() {
        val error = compare(TestImages.draw(480, 640) {}).exceptionOrNull()
        assertEquals("No face detected for face matching", error?.message)
    }
}

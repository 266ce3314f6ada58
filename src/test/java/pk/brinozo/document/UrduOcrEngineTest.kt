/*
 * Checks that UrduOcrEngine reads Urdu script from a rendered line of text. It also checks that
 * closing the engine while a recognition is still running lets that call finish with a full
 * result.
 */
package pk.brinozo.document

import java.awt.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pk.brinozo.TestImages
import pk.brinozo.TestImages.text
import pk.brinozo.TestImages.toBitmap

@RunWith(RobolectricTestRunner::class)
class UrduOcrEngineTest {
    private val image = TestImages.draw(1000, 240, Color.WHITE) { text("قومی شناختی کارڈ", 60, 150, 80) }

    private fun assertUrdu(result: UrduOcrEngine.Result) {
        assertEquals(null, result.error)
        assertTrue(result.available)
        // Any character in the Arabic Unicode block U+0600 to U+06FF counts as a successful read;
        // the exact words are not compared.
        assertTrue(result.text, result.text.any { it in '\u0600'..'\u06FF' })
    }

    @Test
    fun readsUrduTextFromARenderedImage() = runBlocking {
        // use closes the engine after the single recognize call returns.
        assertUrdu(UrduOcrEngine(RuntimeEnvironment.getApplication()).use { it.recognize(image.toBitmap()) })
    }

    @Test
    fun closingDuringARecognitionLetsItFinish() = runBlocking {
        val engine = UrduOcrEngine(RuntimeEnvironment.getApplication())
        // The first call starts the engine; the second is still reading when the owner closes it.
        engine.recognize(image.toBitmap())
        // Runs on Dispatchers.Default so the recognition proceeds while this coroutine goes on to
        // close the engine.
        val reading = async(Dispatchers.Default) { engine.recognize(image.toBitmap()) }
        // The 50 ms pause gives the second call time to start before close is called.
        delay(50)
        engine.close()
        assertUrdu(reading.await())
    }
}

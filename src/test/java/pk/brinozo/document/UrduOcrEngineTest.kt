package pk.brinozo.document

import java.awt.Color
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
    @Test
    fun readsUrduTextFromARenderedImage() = runBlocking {
        val image = TestImages.draw(1000, 240, Color.WHITE) { text("قومی شناختی کارڈ", 60, 150, 80) }
        val result = UrduOcrEngine(RuntimeEnvironment.getApplication()).use { it.recognize(image.toBitmap()) }
        assertEquals(null, result.error)
        assertTrue(result.available)
        assertTrue(result.text, result.text.any { it in '\u0600'..'\u06FF' })
    }
}

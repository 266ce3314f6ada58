package pk.brinozo.document

import java.awt.Color
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pk.brinozo.TestImages
import pk.brinozo.TestImages.toBitmap

@RunWith(RobolectricTestRunner::class)
class CardGeometryTest {
    private val cardColor = Color(235, 230, 220)
    private val portraitColor = Color(30, 90, 160)

    // An ID-1 sized card (508 x 320, aspect 1.5875), tilted by 8 degrees, with a portrait block at its top left.
    private fun frameWithCard() = TestImages.draw(1000, 750, Color(40, 40, 45)) {
        rotate(Math.toRadians(8.0), 500.0, 375.0)
        color = cardColor; fillRect(246, 215, 508, 320)
        color = portraitColor; fillRect(276, 245, 120, 150)
    }.toBitmap()

    private fun assertColor(expected: Color, pixel: Int) {
        val actual = Color(pixel)
        assertTrue("$actual", abs(expected.red - actual.red) + abs(expected.green - actual.green) + abs(expected.blue - actual.blue) < 30)
    }

    @Test
    fun findsACardDrawnOnAFrameAndRectifiesIt() {
        val frame = frameWithCard()
        val found = CardGeometry.detectBitmap(frame)!!
        assertEquals(1.586f, found.aspectRatio, 0.05f)
        assertEquals(0.5f, found.centerX, 0.03f)
        assertEquals(0.5f, found.centerY, 0.03f)
        assertTrue(found.rectangularity > 0.9f)
        assertTrue(found.score >= 55)

        val card = CardGeometry.rectify(frame)!!
        assertEquals(1270 to 800, card.width to card.height)
        // Upright and unmirrored: the card fills the output and its portrait stays at the top left.
        assertColor(cardColor, card.getPixel(635, 600))
        assertColor(cardColor, card.getPixel(1200, 100))
        assertColor(portraitColor, card.getPixel(230, 280))
    }

    @Test
    fun framesWithoutACardGiveNothing() {
        val empty = TestImages.draw(1000, 750) {}.toBitmap()
        assertNull(CardGeometry.detectBitmap(empty))
        assertNull(CardGeometry.rectify(empty))
        // A square is no card shape, and a frame under 80 px is not examined.
        val square = TestImages.draw(1000, 750, Color(40, 40, 45)) { color = cardColor; fillRect(300, 175, 400, 400) }.toBitmap()
        assertNull(CardGeometry.detectBitmap(square))
        assertNull(CardGeometry.detectBitmap(TestImages.draw(70, 70) {}.toBitmap()))
    }
}

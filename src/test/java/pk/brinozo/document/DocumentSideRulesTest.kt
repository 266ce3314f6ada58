/*
 * Tests how DocumentSideRules.classify scores three kinds of evidence: a portrait counts toward
 * the front, and a machine-readable code or zone counts toward the back. A side is chosen only
 * when one score leads the other by at least 3; otherwise the result is UNKNOWN. The tests also
 * check confidence, matches and isConfidentWrong for each outcome. An UNKNOWN result neither
 * matches nor counts as confidently wrong for either expected side.
 */
package pk.brinozo.document

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentSideRulesTest {
    /**
     * A single machine-readable-zone line made of letters and filler characters, shared by the
     * tests below.
     */
    private val mrz = "P<PAKKHAN<<AHMED<<<<<<<<<<<<<<<<"

    @Test
    fun aPortraitMakesAFrontAndACodeOrMrzABack() {
        val front = DocumentSideRules.classify(latinText = "", portraitDetected = true, qrDetected = false)
        assertEquals(DetectedCardSide.FRONT, front.side)
        // A lone portrait against an empty back score gives the highest confidence seen here, 99.
        assertEquals(99, front.confidence)
        assertTrue(front.matches(expectedFront = true))
        // A confident FRONT result, when a back was expected, is reported as confidently wrong.
        assertTrue(front.isConfidentWrong(expectedFront = false))

        // A code without a portrait: 4 plus 2, just enough for a back.
        val code = DocumentSideRules.classify(latinText = "", portraitDetected = false, qrDetected = true)
        assertEquals(DetectedCardSide.BACK, code.side)
        assertEquals(6, code.backScore)
        // A back score of 6 over a front score of 0 gives a confidence of 87.
        assertEquals(87, code.confidence)

        // The zone is still found when a line of ordinary text comes before it.
        val zone = DocumentSideRules.classify(latinText = "Card\n$mrz", portraitDetected = false, qrDetected = false)
        assertEquals(DetectedCardSide.BACK, zone.side)
        // The zone alone scores 7, which is enough by itself to clear the margin of 3.
        assertEquals(7, zone.backScore)
    }

    @Test
    fun aMarginUnderThreeStaysUnknownAndIsNeverConfidentlyWrong() {
        // Portrait 8 against code 4: margin 4, front.
        assertEquals(DetectedCardSide.FRONT, DocumentSideRules.classify(latinText = "", portraitDetected = true, qrDetected = true).side)
        // Portrait 8 against the zone's 7: unknown.
        val close = DocumentSideRules.classify(latinText = mrz, portraitDetected = true, qrDetected = false)
        assertEquals(DetectedCardSide.UNKNOWN, close.side)
        // A margin of 1 still reports a confidence of 40, even though the side stays UNKNOWN.
        assertEquals(40, close.confidence)
        assertFalse(close.matches(expectedFront = true) || close.matches(expectedFront = false))
        assertFalse(close.isConfidentWrong(expectedFront = true) || close.isConfidentWrong(expectedFront = false))
        // Portrait 8 against zone and code 11: a margin of exactly 3 is a back.
        val back = DocumentSideRules.classify(latinText = mrz, portraitDetected = true, qrDetected = true)
        assertEquals(DetectedCardSide.BACK, back.side)
        // With a portrait present, the code adds only 4, so 7 plus 4 makes 11 and the front keeps
        // its 8.
        assertEquals(8 to 11, back.frontScore to back.backScore)
        // No evidence at all.
        val nothing = DocumentSideRules.classify(latinText = "", portraitDetected = false, qrDetected = false)
        // Zero against zero gives confidence 0, unlike the 40 reported for a close margin.
        assertEquals(DetectedCardSide.UNKNOWN to 0, nothing.side to nothing.confidence)
    }
}

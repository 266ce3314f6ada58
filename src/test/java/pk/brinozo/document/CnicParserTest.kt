/*
 * Checks two CnicParser rules: when readings are merged, a lifetime expiry read at higher
 * confidence (90 against 88) removes the earlier expiry date; and OCR normalization turns a letter
 * into a digit only when it sits next to a digit.
 */
package pk.brinozo.document

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pk.brinozo.model.CnicData

class CnicParserTest {
    @Test
    fun aStrongerLifetimeReadingDropsTheEarlierExpiryDate() {
        val earlier = CnicData(dateOfExpiry = "01-01-2030", fieldConfidence = mapOf("dateOfExpiry" to 88))
        val lifetime = CnicData(expiryIsLifetime = true, fieldConfidence = mapOf("dateOfExpiry" to 90))
        val merged = CnicParser.preserveHighConfidence(lifetime, earlier)
        assertTrue(merged.expiryIsLifetime)
        assertNull(merged.dateOfExpiry)
    }

    @Test
    fun onlyLettersBesideADigitAreReadAsDigits() {
        // Spaces are left out of the comparison, as the normalizer may add or collapse them.
        val normalized = CnicParser.normalizeOcrText("Plot 1O Block B Street").filterNot { it.isWhitespace() }
        // The O in 1O becomes 0, while the letters in the words are left alone.
        assertEquals("Plot10BlockBStreet", normalized)
    }
}

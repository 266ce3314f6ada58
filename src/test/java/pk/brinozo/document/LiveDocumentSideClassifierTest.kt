/*
 * Runs LiveDocumentSideClassifier end to end on painted card images. classify hands a bitmap to
 * the classifier and waits for its callback. The tests paint a front with a portrait and labelled
 * text lines, a back with a QR code, and a back with two machine-readable-zone lines. Each test
 * checks both the chosen side and the wording of the reason.
 */
package pk.brinozo.document

import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pk.brinozo.TestImages
import pk.brinozo.TestImages.face
import pk.brinozo.TestImages.text
import pk.brinozo.TestImages.toBitmap

@RunWith(RobolectricTestRunner::class)
class LiveDocumentSideClassifierTest {
    /**
     * Blocks until the callback fires or two minutes pass; use closes the classifier afterwards,
     * and result!! throws if no answer arrived in time.
     */
    private fun classify(image: BufferedImage): DocumentSideAssessment {
        var result: DocumentSideAssessment? = null
        LiveDocumentSideClassifier().use { classifier ->
            classifier.classify(image.toBitmap()) { result = it }
            // OCR, face and code detection run on their own threads; the result comes on the main looper.
            val deadline = System.currentTimeMillis() + 120_000
            while (result == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                // Idling the main looper runs the posted callback that sets result; sleeping alone
                // would not deliver it.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        // Throws a NullPointerException here if the deadline ran out without a callback.
        return result!!
    }

    /**
     * Every card is 1000 x 630 on an off-white background, with the side's content painted on top.
     */
    private fun card(paint: java.awt.Graphics2D.() -> Unit) = TestImages.draw(1000, 630, Color(240, 238, 230), paint)

    @Test
    fun tellsAFrontWithPortraitAndTextFromABackWithACode() {
        val front = classify(card {
            face(220, 340, 260)
            listOf("Name", "Father Name", "Gender  M", "Identity Number").forEachIndexed { i, line -> text(line, 450, 150 + i * 80, 40) }
        })
        assertEquals(DetectedCardSide.FRONT, front.side)
        // The reason is used as the assertion message, so a failure shows what the classifier
        // reported.
        assertTrue(front.reason, front.reason.contains("printed portrait"))

        // The encoded text only has to produce a valid code; each set cell of the 320 x 320 matrix
        // is painted as one black pixel, offset to (620, 150).
        val qr = QRCodeWriter().encode("35202-1234567-1", BarcodeFormat.QR_CODE, 320, 320)
        val back = classify(card {
            color = Color.BLACK
            for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) fillRect(620 + x, 150 + y, 1, 1)
        })
        assertEquals(DetectedCardSide.BACK, back.side)
        assertTrue(back.reason, back.reason.contains("machine-readable code"))
    }

    @Test
    fun readsAMachineReadableZoneWithLatinOcr() {
        val back = classify(card {
            // Both zone lines are drawn in a monospaced font at the same size, 80 px apart.
            text("IDPAK3520212345671<<<<<<<<<<<", 60, 420, 44, Font.MONOSPACED)
            text("KHAN<<AHMED<<<<<<<<<<<<<<<<<<", 60, 500, 44, Font.MONOSPACED)
        })
        assertEquals(DetectedCardSide.BACK, back.side)
        assertTrue(back.reason, back.reason.contains("machine-readable zone"))
    }
}

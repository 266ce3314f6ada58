/*
 * Feeds painted fingertip frames to SingleFingerPadGate and GuidedFingerprintAnalyzer. frame draws
 * either a plain grey scene or one with a skin-coloured ellipse striped by horizontal ridges near
 * the centre. The gate must reject the empty scene and accept the pad. The guided analyzer reports
 * EMPTY on empty scenes, latches READY on a steady pad, and starts over after reset.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pk.brinozo.face.OpenCvBootstrap

@RunWith(RobolectricTestRunner::class)
class FingerprintAnalyzerTest {
    /** A grey scene; with [pad], a skin-coloured fingertip with ridges inside the guide. */
    private fun frame(pad: Boolean, size: Int = 400): Bitmap {
        val pixels = IntArray(size * size) { i ->
            val x = i % size / size.toFloat()
            val y = i / size / size.toFloat()
            // The ellipse is centred at (0.5, 0.49) with half-axes of 0.25 and 0.3; on 400 px that
            // is 100 px to either side and 120 px above and below.
            val dx = (x - 0.5f) / 0.25f
            val dy = (y - 0.49f) / 0.3f
            if (pad && dx * dx + dy * dy <= 1f) {
                // Brightness swings between 0.56 and 1.0 of the skin colour over a period of 7
                // rows, which draws the ridges across the pad.
                val shade = 0.78 + 0.22 * sin(2 * PI * (i / size) / 7.0)
                Color.rgb((224 * shade).toInt(), (172 * shade).toInt(), (140 * shade).toInt())
            } else {
                Color.rgb(70, 72, 75)
            }
        }
        // Pixels are laid out row by row, one ARGB value per array entry.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun padGateRejectsAnEmptyFrameAndAcceptsAPadInTheGuide() {
        // OpenCV's native library must be loaded before the gate runs.
        OpenCvBootstrap.ensureLoaded()
        val gate = SingleFingerPadGate()
        val empty = gate.assess(frame(pad = false), "right")
        assertFalse(empty.acceptable)
        assertEquals("Place the fingerprint pad inside the centre target.", empty.message)
        assertTrue(empty.fingertips.isEmpty())

        val pad = gate.assess(frame(pad = true), "right")
        assertTrue(pad.message, pad.acceptable)
        assertTrue(pad.score >= 74)
        // The "right" hint comes back in upper case as the handedness.
        assertEquals("RIGHT", pad.handedness)
    }

    @Test
    fun guidedAnalyzerLatchesReadyOnASteadyFingerAfterAnEmptyScene() {
        val analyzer = GuidedFingerprintAnalyzer()
        repeat(3) { assertEquals(FingerGuideState.EMPTY, analyzer.analyze(frame(pad = false)).state) }
        // Six steady pad frames: the first is not ready yet, while the sixth has latched READY.
        val frames = List(6) { analyzer.analyze(frame(pad = true)) }
        assertFalse(frames.first().ready)
        val last = frames.last()
        assertEquals(FingerGuideState.READY, last.state)
        assertTrue(last.ready && last.positionGood && last.ridgesGood)
        // Progress reaches exactly 1 once READY is latched.
        assertEquals(1f, last.progress)

        analyzer.reset()
        // Reset drops the latch, so a single pad frame is not ready again.
        assertFalse(analyzer.analyze(frame(pad = true)).ready)
    }
}

/*
 * Checks the fingerprint consensus flow on synthetic ridge images. Three scans fed to a
 * FingerScanCollector either report one scan to its callback or are dropped with an error. The
 * pairwise and three-way comparisons are checked on shifted copies of one pattern and on a
 * different pattern. Each scan is a JPEG drawn from a seed and a shift, cached for the run and
 * written to a fresh temporary file. Both executors run work inline, so the state is final when
 * each call returns.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import java.util.concurrent.Executor
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FingerprintConsensusTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A JPEG of curved sinusoidal ridges with thirty forks (phase singularities) placed by [seed],
     * the pattern moved by [shift] pixels. 616x934 makes the 160x224 ridge crop a half-size copy,
     * so an 8 px shift is a 4 px one there.
     */
    private fun ridgeScan(seed: Long, shift: Int = 0): String {
        // Each call gets a new file even when the pattern is cached, because a failed set deletes
        // its scans (see aFailedConsensusDropsTheThreeScans) and no two calls should share a path.
        val file = folder.newFile()
        file.writeBytes(jpegs.getOrPut(seed to shift) { ridgeJpeg(seed, shift) })
        return file.absolutePath
    }

    /**
     * Runs each task on the calling thread, so work handed to the collector finishes before
     * onCaptured returns and the assertions need no waiting.
     */
    private val direct = Executor { it.run() }

    /**
     * Kept in the companion because JUnit makes a new test instance for each test; this way every
     * test can reuse a pattern drawn earlier in the run.
     */
    companion object {
        /** Each pattern is drawn once per run. */
        private val jpegs = HashMap<Pair<Long, Int>, ByteArray>()

        /**
         * Curved sinusoidal ridges with thirty forks (phase singularities) placed by [seed], the
         * pattern moved by [shift] pixels. 616x934 makes the 160x224 ridge crop a half-size copy,
         * so an 8 px shift is a 4 px one there.
         */
        private fun ridgeJpeg(seed: Long, shift: Int, w: Int = 616, h: Int = 934): ByteArray {
            val random = Random(seed)
            // The ridge centre lies left of the image (x from -400 to -101, y from 300 to 699), so
            // the rings crossing the picture are curved arcs.
            val cx = -400.0 + random.nextInt(300)
            val cy = 300.0 + random.nextInt(400)
            // Forks stay at least 100 px from the sides and 150 px from top and bottom. Each adds
            // plus or minus one full turn of phase around its point, which splits or ends a ridge
            // there.
            val forks = List(30) { Triple(100.0 + random.nextInt(w - 200), 150.0 + random.nextInt(h - 300), if (random.nextBoolean()) 1.0 else -1.0) }
            val pixels = IntArray(w * h) { i ->
                val x = i % w + shift.toDouble()
                val y = i / w + shift.toDouble()
                // 2π/8 per pixel of distance gives a ridge period of 8 px, or 4 px after the
                // half-size crop.
                val phase = 2 * PI / 8.0 * hypot(x - cx, y - cy) + forks.sumOf { (fx, fy, turn) -> turn * atan2(y - fy, x - fx) }
                // Brightness runs from 28 to 228 on an opaque gray pixel.
                val v = (128 + 100 * cos(phase)).toInt()
                (0xff shl 24) or (v shl 16) or (v shl 8) or v
            }
            val out = ByteArrayOutputStream()
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out)
            return out.toByteArray()
        }
    }

    @Test
    fun threeScansOfOneFingerReachTheViewModelOnA3of3Consensus() {
        val scans = mutableStateListOf<FingerConsensusScan>()
        val latest = mutableStateOf<String?>(null)
        val busy = mutableStateOf(false)
        val error = mutableStateOf("")
        val stage = mutableStateOf("")
        val captured = mutableListOf<Triple<String, String, Double>>()
        val onCaptured = FingerScanCollector(RightIndexSpec, scans, latest, busy, error, stage, direct, direct) { finger, path, quality ->
            captured += Triple(finger, path, quality)
        }
        val paths = listOf(ridgeScan(1), ridgeScan(1, shift = 8), ridgeScan(1, shift = -8))
        onCaptured(paths[0], 71.0)
        onCaptured(paths[1], 88.0)
        // After two scans nothing has been reported yet, and the stage text counts the scans taken
        // so far.
        assertTrue(captured.isEmpty())
        assertEquals("RIGHT_INDEX SCAN 2/3", stage.value)
        onCaptured(paths[2], 80.0)

        // error.value serves as the failure message, so a rejected set shows the collector's
        // reason. The expected report is the 88.0 scan, the highest of the three qualities, even
        // though it came second.
        assertEquals(error.value, listOf(Triple("RIGHT_INDEX", paths[1], 88.0)), captured)
        assertEquals(paths[1], latest.value)
        assertFalse(busy.value)
        assertEquals("RIGHT_INDEX ACCEPTED", stage.value)
        val afis = scans[0].afisScores
        assertEquals(listOf("1↔2", "1↔3", "2↔3"), scans[0].comparisonLabels)
        // All three pairwise AFIS scores must reach 30, and the middle of the three sorted values
        // must reach 40.
        assertTrue("$afis", afis.all { it >= 30.0 } && afis.sorted()[1] >= 40.0)
        assertTrue(scans[0].structuralScores.all { it >= 60 })
        // Accepted scans stay on disk.
        assertTrue(paths.all { File(it).exists() })
    }

    @Test
    fun aFailedConsensusDropsTheThreeScans() {
        val scans = mutableStateListOf<FingerConsensusScan>()
        val latest = mutableStateOf<String?>(null)
        val error = mutableStateOf("")
        var calls = 0
        val onCaptured = FingerScanCollector(LeftIndexSpec, scans, latest, mutableStateOf(false), error, mutableStateOf(""), direct, direct) { _, _, _ -> calls++ }
        // A scan under 10 000 bytes yields no template.
        val tiny = folder.newFile().apply { writeBytes(ByteArray(500)) }.absolutePath
        val paths = listOf(ridgeScan(1), ridgeScan(1, shift = 8), tiny)
        // The first two scans share one pattern, so the set fails only through the third.
        paths.forEach { onCaptured(it, 80.0) }

        assertEquals(0, calls)
        assertTrue(scans.isEmpty())
        assertNull(latest.value)
        assertTrue(error.value, error.value.contains("template extraction"))
        // A failed set deletes all three files, including the two usable ones.
        assertTrue(paths.none { File(it).exists() })
    }

    @Test
    fun scanComparisonAcceptsAShiftedCopyAndRejectsAnotherPattern() {
        val a = ridgeScan(1)
        val same = compareFingerprintScans(a, ridgeScan(1, shift = 8))
        assertTrue(same.message, same.matched)
        // Thresholds checked here: 68 for the overall score, 62 for orientation and 56 for
        // texture.
        assertTrue(same.score >= 68 && same.orientationScore >= 62 && same.textureScore >= 56)

        val other = compareFingerprintScans(a, ridgeScan(2))
        assertFalse(other.matched)
        assertTrue(other.textureScore < 56)
        // A missing file gives an unmatched result rather than an exception.
        assertFalse(compareFingerprintScans(a, File(folder.root, "missing.jpg").path).matched)
    }

    @Test
    fun oneForeignScanFailsTheSetAlthoughTheOtherPairMatches() {
        val a = ridgeScan(1)
        // Scans 1 and 2 share seed 1; scan 3 is seed 2.
        val mixed = compareThreeFingerprintMinutiae(listOf(a, ridgeScan(1, shift = 8), ridgeScan(2)))
        assertFalse(mixed.message, mixed.matched)
        assertTrue(mixed.pair12.matched)
        assertFalse(mixed.pair13.matched || mixed.pair23.matched)
        // The weakest AFIS score falls below the 30 that every pair in the accepted set reaches.
        assertTrue(mixed.weakestAfis < 30.0)

        // A list of two scans is refused with a message before any comparison is made.
        val two = compareThreeFingerprintMinutiae(listOf(a, a))
        assertFalse(two.matched)
        assertEquals("Exactly three scans are required before minutiae comparison.", two.message)
    }
}

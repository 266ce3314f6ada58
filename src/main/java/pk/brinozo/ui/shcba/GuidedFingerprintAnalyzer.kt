/*
 * Turns a stream of camera frames into fingerprint-capture guidance. Each analyze call shrinks the
 * frame and splits it into a 12 by 16 grid, measuring brightness, contrast, gradient strength,
 * orientation coherence, skin colour and glare in every cell. Cells that differ from a slowly
 * adapted background, moved since the previous frame, or look like textured skin are grouped into
 * components, and the best component updates a smoothed bounding box that persists across calls.
 * Statistics from a fixed target region then drive a chain of position, lighting, sharpness and
 * ridge checks, which become a state, score, progress value and message. Baseline, track and
 * readiness state all live in the instance and are cleared only by reset.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Not thread-confined: the three public methods are synchronized on the instance, so frames from
 * different threads never interleave their updates to the shared baseline and track.
 */
class GuidedFingerprintAnalyzer {
    /**
     * Per-cell background luminance with the global brightness shift removed. After the first
     * frame it is the same array that analyze updates in place.
     */
    private var baselineMean: DoubleArray? = null
    /**
     * Counts analyzed frames since reset. While it is below 4, the background adapts quickly.
     */
    private var baselineFrames = 0
    /**
     * Cell means of the previous frame, used to flag cells that moved. Null until one frame has
     * been analyzed.
     */
    private var previousMean: DoubleArray? = null
    /**
     * Streak of good frames, kept within 0..3. It rises on good frames, decays on merely
     * well-placed ones and drops to 0 otherwise.
     */
    private var consecutiveGood = 0
    /**
     * Once set, every following frame reports ready and the background stops adapting, until reset
     * or softenAfterRejectedStill clears it.
     */
    private var latchedReady = false
    private var trackValid = false
    /**
     * The tracked box, given in normalized 0..1 frame coordinates. It is meaningful only while
     * trackValid is set.
     */
    private var trackLeft = 0f
    private var trackTop = 0f
    private var trackRight = 0f
    private var trackBottom = 0f
    /**
     * Consecutive frames without a detection while a track exists. After 13 such frames, the track
     * is dropped.
     */
    private var trackMisses = 0

    @Synchronized
    fun reset() {
        consecutiveGood = 0
        latchedReady = false
        baselineMean = null
        baselineFrames = 0
        previousMean = null
        trackValid = false
        trackMisses = 0
    }

    @Synchronized
    fun softenAfterRejectedStill() {
        consecutiveGood = 0
        latchedReady = false
    }

    @Synchronized
    fun analyze(bitmap: Bitmap): GuidedFingerprintFrame {
        // Frames smaller than 160 pixels on either side produce a default frame and leave all
        // state untouched.
        if (bitmap.width < 160 || bitmap.height < 160) return GuidedFingerprintFrame()
        // The longer side is capped at 760 and neither side goes below 260. For example, 1920x1080
        // gives scale 0.396 and a 760x427 image, while 200x170 becomes 260x260.
        val scale = min(1.0, 760.0 / max(bitmap.width, bitmap.height).toDouble())
        val width = max(260, (bitmap.width * scale).toInt())
        val height = max(260, (bitmap.height * scale).toInt())
        val image = if (width != bitmap.width || height != bitmap.height) Bitmap.createScaledBitmap(bitmap, width, height, true) else bitmap
        try {
            val pixels = IntArray(width * height)
            image.getPixels(pixels, 0, width, 0, 0, width, height)
            val cols = 12
            val rows = 16
            val size = cols * rows
            val mean = DoubleArray(size)
            val skinRatio = DoubleArray(size)
            val localStd = DoubleArray(size)
            val edge = DoubleArray(size)
            val orientation = DoubleArray(size)
            val glare = DoubleArray(size)
            val texture = BooleanArray(size)
            val ridgeCell = BooleanArray(size)

            // Reads the luminance of an arbitrary pixel for the central-difference gradients
            // below. The sampling loops keep x and y at least 2 away from the borders, so the
            // neighbours stay in range.
            fun lum(x: Int, y: Int): Double { val p = pixels[y * width + x]; val r = (p shr 16) and 0xff; val g = (p shr 8) and 0xff; val b = p and 0xff; return 0.299 * r + 0.587 * g + 0.114 * b }
            // YCbCr range test for skin-like pixels.
            fun skinPixel(p: Int): Boolean {
                val r = (p shr 16) and 0xff
                val g = (p shr 8) and 0xff
                val b = p and 0xff
                val y = 0.299 * r + 0.587 * g + 0.114 * b
                val cb = 128.0 + (-0.168736 * r) - (0.331264 * g) + (0.5 * b)
                val cr = 128.0 + (0.5 * r) - (0.418688 * g) - (0.081312 * b)
                val mx = maxOf(r, g, b)
                val mn = minOf(r, g, b)
                return y in 12.0..252.0 && cb in 52.0..186.0 && cr in 96.0..226.0 && (mx - mn) >= 2
            }
            // Per-cell brightness, contrast, gradient strength and orientation coherence.
            for (gy in 0 until rows) for (gx in 0 until cols) {
                // With width 760, each cell is about 63 pixels wide. Sampling every second pixel
                // inside a 2-pixel margin gives roughly 30 samples per row.
                val cell = gy * cols + gx
                val x0 = gx * width / cols; val x1 = (gx + 1) * width / cols
                val y0 = gy * height / rows; val y1 = (gy + 1) * height / rows
                var magnitudeSum = 0.0; var sxx = 0.0; var syy = 0.0; var sxy = 0.0; var sum = 0.0; var sqSum = 0.0; var n = 0; var skinHits = 0; var glareHits = 0
                var y = max(2, y0 + 2)
                while (y < min(height - 2, y1 - 2)) {
                    var x = max(2, x0 + 2)
                    while (x < min(width - 2, x1 - 2)) {
                        val pixel = pixels[y * width + x]
                        val value = lumFromPixel(pixel)
                        val dx = lum(x + 1, y) - lum(x - 1, y)
                        val dy = lum(x, y + 1) - lum(x, y - 1)
                        val magnitude = sqrt(dx * dx + dy * dy)
                        n += 1
                        if (skinPixel(pixel)) skinHits += 1
                        if (value >= 244.0) glareHits += 1
                        sum += value; sqSum += value * value; magnitudeSum += magnitude; sxx += dx * dx; syy += dy * dy; sxy += dx * dy
                        x += 2
                    }
                    y += 2
                }
                // Cells with fewer than 12 samples keep zero in every array and are never texture
                // or ridge cells.
                if (n >= 12) {
                    val avg = sum / n
                    val variance = max(0.0, sqSum / n - avg * avg)
                    val std = sqrt(variance)
                    val edgeMean = magnitudeSum / n
                    val trace = sxx + syy
                    // Uses the gradient structure tensor: the eigenvalue difference divided by
                    // their sum. The result is 0 for gradients in all directions and 1 when every
                    // gradient points the same way, for example sxy = syy = 0.
                    val coherence = if (trace <= 1e-6) 0.0 else sqrt((sxx - syy) * (sxx - syy) + 4.0 * sxy * sxy) / trace
                    mean[cell] = avg
                    skinRatio[cell] = skinHits.toDouble() / n
                    localStd[cell] = std
                    edge[cell] = edgeMean
                    orientation[cell] = coherence
                    glare[cell] = glareHits.toDouble() / n
                    // Texture is the looser test, used for detection. ridgeCell needs higher
                    // contrast, gradient and coherence, and only ridgeCell feeds the ridge-quality
                    // metrics.
                    texture[cell] = avg in 18.0..244.0 && std >= 2.35 && edgeMean >= 2.15 && coherence >= 0.10
                    ridgeCell[cell] = avg in 22.0..240.0 && std >= 3.15 && edgeMean >= 2.65 && coherence >= 0.14
                }
            }
            // On the first frame, the current means become the baseline, so nothing counts as
            // changed yet.
            val base = baselineMean ?: mean.copyOf().also { baselineMean = it; baselineFrames = 1 }
            val previous = previousMean
            val shifts = DoubleArray(size) { mean[it] - base[it] }.sortedArray()
            // Takes the upper median of the 192 per-cell shifts as the scene-wide brightness
            // change. If exposure raises every cell by 10, a cell that rose by 20 deviates by only
            // 10 and still counts as changed, but the others do not.
            val globalShift = shifts[shifts.size / 2]
            val changed = BooleanArray(size) { kotlin.math.abs(mean[it] - base[it] - globalShift) >= 7.5 }
            // Always false on the first frame, because there is no previous frame yet.
            val moving = BooleanArray(size) { previous != null && kotlin.math.abs(mean[it] - previous[it]) >= 5.5 }
            val candidateCells = BooleanArray(size) { changed[it] || moving[it] || (skinRatio[it] >= 0.20 && (localStd[it] >= 1.8 || texture[it])) }

            data class Component(val left: Int, val top: Int, val right: Int, val bottom: Int, val cells: Int, val foregroundCells: Int, val motionCells: Int, val skinCells: Int, val textureCells: Int)

            // Flood-fill candidate cells into 4-connected components and keep the highest-scoring one.
            val seen = BooleanArray(size)
            var best: Component? = null
            var bestScore = Double.NEGATIVE_INFINITY
            for (start in 0 until size) {
                if (!candidateCells[start] || seen[start]) continue
                // Each cell is enqueued at most once, because seen is set before enqueueing, so a
                // queue of size cells cannot overflow.
                val queue = IntArray(size); var head = 0; var tail = 0; queue[tail++] = start; seen[start] = true
                var count = 0; var changedCount = 0; var movingCount = 0; var skinCount = 0; var ridgeCount = 0
                var minX = cols; var minY = rows; var maxX = -1; var maxY = -1
                while (head < tail) {
                    val cell = queue[head++]; count += 1
                    if (changed[cell]) changedCount += 1
                    if (moving[cell]) movingCount += 1
                    if (skinRatio[cell] >= 0.20) skinCount += 1
                    if (texture[cell]) ridgeCount += 1
                    val x = cell % cols; val y = cell / cols
                    minX = min(minX, x); minY = min(minY, y); maxX = max(maxX, x); maxY = max(maxY, y)
                    // Holds the up, down, left and right neighbours. A value of -1 marks a side
                    // outside the grid.
                    val neighbors = intArrayOf(if (y > 0) cell - cols else -1, if (y + 1 < rows) cell + cols else -1, if (x > 0) cell - 1 else -1, if (x + 1 < cols) cell + 1 else -1)
                    for (next in neighbors) {
                        if (next < 0 || !candidateCells[next] || seen[next]) continue
                        seen[next] = true; queue[tail++] = next
                    }
                }
                if (count < 2) continue
                val l = minX.toFloat() / cols; val t = minY.toFloat() / rows
                val r = (maxX + 1).toFloat() / cols; val b = (maxY + 1).toFloat() / rows
                val normalizedWidth = r - l
                val normalizedHeight = b - t
                // Drops components that span all 12 columns or all 16 rows, or that cover more
                // than 110 of the 192 cells.
                if (count > 110 || normalizedWidth !in 0.055f..0.94f || normalizedHeight !in 0.055f..0.99f) continue
                val centerX = (l + r) / 2f
                val centerY = (t + b) / 2f
                val trackCenterX = if (trackValid) (trackLeft + trackRight) / 2f else 0.5f
                val trackCenterY = if (trackValid) (trackTop + trackBottom) / 2f else 0.5f
                val trackDistance = sqrt(((centerX - trackCenterX) * (centerX - trackCenterX) + (centerY - trackCenterY) * (centerY - trackCenterY)).toDouble())
                // For example, 10 cells with 6 changed, 4 moving, 8 skin and 5 texture score 10.2
                // + 5.2 + 6.4 + 5.75 + 15 = 42.55. With a track, the score gains up to 18 more
                // points for a centre near the track (nothing beyond a distance of about 0.43),
                // plus 34 times the overlap.
                val score = changedCount * 1.7 + movingCount * 1.3 + skinCount * 0.8 + ridgeCount * 1.15 + min(18.0, count.toDouble() * 1.5) + if (trackValid) max(0.0, 18.0 - trackDistance * 42.0) + iou(l, t, r, b) * 34.0 else 0.0
                if (score > bestScore) {
                    bestScore = score
                    best = Component(minX, minY, maxX, maxY, count, changedCount, movingCount, skinCount, ridgeCount)
                }
            }
            val hasNewDetection = best != null
            if (best != null) {
                val left = best.left.toFloat() / cols; val top = best.top.toFloat() / rows
                val right = (best.right + 1f) / cols; val bottom = (best.bottom + 1f) / rows
                if (!trackValid) { trackLeft = left; trackTop = top; trackRight = right; trackBottom = bottom; trackValid = true }
                else {
                    val oldX = (trackLeft + trackRight) / 2f; val oldY = (trackTop + trackBottom) / 2f
                    val newX = (left + right) / 2f; val newY = (top + bottom) / 2f
                    val move = sqrt(((newX - oldX) * (newX - oldX) + (newY - oldY) * (newY - oldY)).toDouble())
                    // Large jumps follow the new box almost at once. Small moves blend in at 0.58,
                    // so from a box centred at 0.5, a detection at 0.7 moves the centre to 0.616.
                    val alpha = if (move > 0.30) 0.85f else 0.58f
                    trackLeft = trackLeft * (1f - alpha) + left * alpha; trackTop = trackTop * (1f - alpha) + top * alpha
                    trackRight = trackRight * (1f - alpha) + right * alpha; trackBottom = trackBottom * (1f - alpha) + bottom * alpha
                }
                trackMisses = 0
            } else if (trackValid) {
                trackMisses += 1
                if (trackMisses > 12) { trackValid = false; trackMisses = 0 }
            }
            val fingerFound = trackValid
            val trackHeld = fingerFound && !hasNewDetection
            // fingerFound survives up to 12 missed frames. fingerDetected survives only 4, after
            // which the centring and coverage checks fail.
            val fingerDetected = fingerFound && (hasNewDetection || trackMisses <= 4)

            val left = if (fingerFound) trackLeft.coerceIn(0f, 1f) else 0f
            val top = if (fingerFound) trackTop.coerceIn(0f, 1f) else 0f
            // Clamping right to at least left, and bottom to at least top, keeps the pad size
            // non-negative.
            val right = if (fingerFound) trackRight.coerceIn(left, 1f) else 0f
            val bottom = if (fingerFound) trackBottom.coerceIn(top, 1f) else 0f
            val padWidth = (right - left).coerceAtLeast(0f)
            val padHeight = (bottom - top).coerceAtLeast(0f)
            val centerX = if (fingerFound) (left + right) / 2f else 0.5f
            val centerY = if (fingerFound) (top + bottom) / 2f else 0.5f
            val centered = fingerDetected && centerX in 0.30f..0.70f && centerY in 0.24f..0.76f

            // Measure the cells inside the fixed target region.
            var roiCount = 0; var roiHits = 0; var roiCenterCount = 0; var roiCenterHits = 0; var skinHits = 0; var ridgeHits = 0; var cleanHits = 0; var coherenceSum = 0.0; var edgeSum = 0.0; var meanSum = 0.0; var glareSum = 0.0; var sharpnessSum = 0.0; var measured = 0; val roiTop = 0.24f; val roiBottom = 0.76f
            for (gy in 0 until rows) for (gx in 0 until cols) {
                val nx = (gx + 0.5f) / cols; val ny = (gy + 0.5f) / rows
                // Accepts the 6 columns 3..8 and the 8 rows 4..11, so roiCount is 48. The centre
                // test on the next lines keeps columns 4..7 and rows 5..9, giving roiCenterCount
                // 20.
                if (nx !in roiTop..roiBottom || ny !in roiTop..0.72f) continue
                val cell = gy * cols + gx; roiCount += 1
                // Uses a lower skin threshold than candidate selection does (0.12 instead of
                // 0.20).
                val active = changed[cell] || moving[cell] || skinRatio[cell] >= 0.12 || texture[cell]
                if (active) roiHits += 1
                if (skinRatio[cell] >= 0.12) skinHits += 1
                if (texture[cell]) ridgeHits += 1
                if (ridgeCell[cell]) { cleanHits += 1; coherenceSum += orientation[cell]; edgeSum += edge[cell] }
                if (active || texture[cell]) { measured += 1; meanSum += mean[cell]; glareSum += glare[cell]; sharpnessSum += edge[cell] }
                if (nx in 0.37f..0.63f && ny in 0.31f..0.65f) { roiCenterCount += 1; if (active) roiCenterHits += 1 }
            }
            val fill = if (roiCount == 0) 0.0 else roiHits.toDouble() / roiCount
            val skinFraction = if (roiCount == 0) 0.0 else skinHits.toDouble() / roiCount
            val centerFill = if (roiCenterCount == 0) 0.0 else roiCenterHits.toDouble() / roiCenterCount
            val brightness = if (measured == 0) 0.0 else meanSum / measured
            val targetGlare = if (measured == 0) 0.0 else glareSum / measured
            val targetSharpness = if (measured == 0) 0.0 else sharpnessSum / measured
            val ridgeCoverage = if (roiCount == 0) 0.0 else cleanHits.toDouble() / roiCount
            val coherence = if (cleanHits == 0) 0.0 else coherenceSum / cleanHits
            val edgeStrength = if (cleanHits == 0) 0.0 else edgeSum / cleanHits

            // Too close: the finger fills nearly the whole target while its box reaches within
            // 0.015 of a frame edge.
            val covered = fingerDetected && fill >= 0.88 && centerFill >= 0.92 && (left <= 0.015f || right >= 0.985f || top <= 0.015f || bottom >= 0.985f)
            val normallySized = padWidth >= 0.44f || fill >= 0.56
            val insideGuide = centered && normallySized && centerFill >= 0.48
            // With 48 target cells, this needs at least 21 active cells and at least 12 of the 20
            // centre cells. insideGuide needs only 10 centre cells.
            val positionGood = insideGuide && !covered && fill >= 0.42 && centerFill >= 0.56
            val illuminationGood = positionGood && brightness >= 32.0 && brightness <= 226.0 && targetGlare < 0.15
            val sharpnessGood = positionGood && cleanHits >= 3 && targetSharpness >= 2.45
            val ridgesGood = positionGood && cleanHits >= 3 && ridgeHits >= 5 && ridgeCoverage >= 0.045 && coherence >= 0.14 && edgeStrength >= 2.65
            val good = positionGood && illuminationGood && sharpnessGood && ridgesGood
            // From zero, two good frames in a row reach 2 and latch ready on the next line. A
            // well-placed but failing frame only takes one step back.
            consecutiveGood = when { good -> (consecutiveGood + 1).coerceAtMost(3); positionGood -> (consecutiveGood - 1).coerceAtLeast(0); else -> 0 }
            if (good && consecutiveGood >= 2) latchedReady = true
            val ready = latchedReady

            // Adapt the background model only away from the tracked finger and candidate cells.
            for (cell in 0 until size) {
                val x = (cell % cols + 0.5f) / cols
                val y = (cell / cols + 0.5f) / rows
                // Uses the track as updated by this frame, with a margin of 0.06 across and 0.05
                // down.
                val protectedAroundFinger = trackValid && x <= trackRight + 0.06f && x >= trackLeft - 0.06f && y <= trackBottom + 0.05f && y >= trackTop - 0.05f
                if (!protectedAroundFinger && !candidateCells[cell] && !latchedReady) {
                    val alpha = if (baselineFrames < 4) 0.08 else 0.01
                    // Blends in the shift-corrected mean, so the baseline stays neutral to overall
                    // exposure changes.
                    base[cell] = base[cell] * (1.0 - alpha) + (mean[cell] - globalShift) * alpha
                }
            }
            baselineFrames += 1
            previousMean = mean.copyOf()
            val sharpness = (targetSharpness * 15.0).coerceIn(0.0, 100.0)
            val ridge = (ridgeCoverage * 900.0).coerceIn(0.0, 100.0)
            val orientationScore = (coherence * 320.0).coerceIn(0.0, 100.0)
            val uniformity = (edgeStrength * 17.0).coerceIn(0.0, 100.0)
            // The weights sum to 1. At the pass thresholds (sharpness 2.45, coverage 0.045,
            // coherence 0.14, edge 2.65, centre fill 0.56) the parts are 9.56 + 10.13 + 8.06 +
            // 8.11 + 7.28, which gives 43.
            val overall = (sharpness * 0.26 + ridge * 0.25 + orientationScore * 0.18 + uniformity * 0.18 + centerFill * 100.0 * 0.13).toInt().coerceIn(0, 100)
            val completedChecks = listOf(fingerDetected, positionGood, illuminationGood && sharpnessGood, ridgesGood).count { it }
            // Reads 0.16 with no checks passed and 0.90 with all four. It is capped at 0.94, so
            // only ready reports 1.
            val progress = when { ready -> 1f; !fingerFound -> 0.06f; else -> (0.16f + 0.74f * (completedChecks / 4f)).coerceIn(0f, 0.94f) }

            val state: FingerGuideState

            // Branches are checked in order and each sets state exactly once. When the centring
            // branch is reached, a detection exists this frame, so an off-centre box always yields
            // at least one direction, because both direction bounds match the centred test.
            val message = when {
                ready -> { state = FingerGuideState.READY; "ACQUIRED • clear ridge detail locked — saving now." }
                !fingerFound -> { state = FingerGuideState.EMPTY; "Scanner active • bring one index finger anywhere into view." }

                trackHeld -> { state = FingerGuideState.HOLD_STILL; "Finger tracked • hold it steady while detail recovers." }
                !centered -> {
                    state = FingerGuideState.MOVE_TO_CENTER
                    val horizontal = when { centerX < 0.30f -> "move right"; centerX > 0.70f -> "move left"; else -> null }
                    val vertical = when { centerY < roiTop -> "move down"; centerY > roiBottom -> "move up"; else -> null }
                    "Finger noticed • ${listOfNotNull(horizontal, vertical).joinToString(" and ")}." }
                covered -> { state = FingerGuideState.TOO_CLOSE; "Too close • move back a few millimetres so the pad is not clipped." }
                !positionGood -> { state = FingerGuideState.MOVE_CLOSER; "Finger tracked • move closer until the fingerprint pad fills the target." }
                brightness < 32.0 -> { state = FingerGuideState.TOO_DARK; "Pad position good • image too dark. Hold still while light adjusts." }
                targetGlare >= 0.15 || brightness > 226.0 -> { state = FingerGuideState.GLARE; "Pad position good • reduce glare with a tiny tilt." }
                !sharpnessGood -> { state = FingerGuideState.HOLD_STILL; "Pad found • move a few millimetres until ridge lines become crisp." }
                !ridgesGood -> { state = FingerGuideState.HOLD_STILL; "Focus is close • hold steady until ridge detail is confirmed." }
                else -> { state = FingerGuideState.HOLD_STILL; "Ridges detected • hold still $consecutiveGood/2." }
            }
            return GuidedFingerprintFrame(state, overall, ready, progress, message, brightness, targetGlare, ridgeCoverage, targetSharpness, skinFraction, centerFill, consecutiveGood, 2, fingerFound, trackHeld, fingerDetected, insideGuide, centered, positionGood, illuminationGood, sharpnessGood, ridgesGood,
                left, top, right, bottom, centerX, centerY, padWidth, padHeight)
        } finally { if (image !== bitmap) image.recycle() }
    }

    /**
     * Uses the same 0.299/0.587/0.114 luma weights as lum.
     */
    private fun lumFromPixel(pixel: Int): Double { val r = (pixel shr 16) and 0xff; val g = (pixel shr 8) and 0xff; val b = pixel and 0xff; return 0.299 * r + 0.587 * g + 0.114 * b }

    /**
     * Gives the intersection over union of a candidate box with the tracked box. For example,
     * 0.2..0.6 against 0.4..0.8 on both axes gives 0.04 / 0.28 ≈ 0.14, and boxes that do not
     * overlap give 0.
     */
    private fun iou(left: Float, top: Float, right: Float, bottom: Float): Float {
        if (!trackValid) return 0f
        val x0 = max(left, trackLeft); val y0 = max(top, trackTop); val x1 = min(right, trackRight); val y1 = min(bottom, trackBottom)
        if (x1 <= x0 || y1 <= y0) return 0f
        val inter = (x1 - x0) * (y1 - y0)
        val union = (right - left) * (bottom - top) + (trackRight - trackLeft) * (trackBottom - trackTop) - inter
        return if (union <= 0f) 0f else inter / union
    }
}

/*
 * Scores camera frames for a fingerprint pad held inside a central guide, and re-checks a
 * full-resolution still before it is accepted. The live path (analyze) and the still path
 * (validateStill) both run evaluate. On the live path, the first WARMUP_FRAMES frames are skipped.
 * The next BASELINE_REQUIRED frames average per-cell colour of the empty guide into a baseline.
 * Later frames mark cells that differ from that baseline and look skin-like, keep the largest
 * connected group as the pad, and measure its ridges. A lock-and-latch state machine then decides
 * when the scan is ready. All entry points are synchronized because this state is shared across
 * calls; reset discards everything, while softenAfterRejectedStill keeps warm-up and calibration.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

internal class IdentityProbeAnalyzer {

    /**
     * Per-cell running sums of mean Y, Cb and Cr over calibration frames, indexed row * COLS +
     * col. They are divided by baselineFrames once BASELINE_REQUIRED frames have been summed.
     */
    private val baselineYSum = DoubleArray(CELL_COUNT)
    private val baselineCbSum = DoubleArray(CELL_COUNT)
    private val baselineCrSum = DoubleArray(CELL_COUNT)
    /**
     * Null until calibration finishes; while baselineY is null, live frames keep calibrating
     * instead of detecting a finger.
     */
    private var baselineY: DoubleArray? = null
    private var baselineCb: DoubleArray? = null
    private var baselineCr: DoubleArray? = null
    /**
     * Number of calibration frames summed so far; also reported in every later frame as
     * calibrationFrames.
     */
    private var baselineFrames = 0
    // Short warm-up so the camera settles before calibration.
    private var warmupFrames = 0
    /**
     * Good frames counted during a lock, capped at 99; zeroed whenever no lock is held or a lock
     * is dropped.
     */
    private var consecutiveGood = 0
    /**
     * Decaying maximum of the pad's mean gradient strength, used as the reference for
     * focusPeakRatio.
     */
    private var focusPeakSharpness = 0.0
    /**
     * Set once a lock has lasted SCAN_LOCK_MS and stays true until the lock is lost, reset or
     * softened, even if later frames are poor.
     */
    private var latched = false
    /**
     * True from the first fully good frame until more than MAX_LOCK_MISSING_FRAMES frames in a row
     * lose the positioned pad.
     */
    private var scanLocked = false
    /**
     * elapsedRealtime value when the current lock began; 0 while unlocked.
     */
    private var scanStartedAtMs = 0L
    /**
     * Consecutive locked frames without a present, well-positioned pad; any positioned frame sets
     * it back to 0.
     */
    private var lockMissingFrames = 0

    /**
     * Returns the analyzer to its initial state, so warm-up and calibration start again and the
     * guide must be empty before a finger can be detected.
     */
    @Synchronized
    fun reset() {
        warmupFrames = 0
        baselineFrames = 0
        // The sums must be zeroed as well as the averages nulled, otherwise the next calibration
        // would add onto the old totals.
        baselineYSum.fill(0.0)
        baselineCbSum.fill(0.0)
        baselineCrSum.fill(0.0)
        baselineY = null
        baselineCb = null
        baselineCr = null
        consecutiveGood = 0
        latched = false
        scanLocked = false
        scanStartedAtMs = 0L
        lockMissingFrames = 0
        focusPeakSharpness = 0.0
    }

    /**
     * Drops the lock, latch, good-frame count and focus peak but keeps warm-up and the baseline,
     * so the next live frame goes straight to detection without recalibrating.
     */
    @Synchronized
    fun softenAfterRejectedStill() {
        consecutiveGood = 0
        latched = false
        scanLocked = false
        scanStartedAtMs = 0L
        lockMissingFrames = 0
        focusPeakSharpness = 0.0
    }

    /**
     * Live path: advances warm-up, calibration, focus peak and lock state, and judges foreground
     * by difference from the baseline.
     */
    @Synchronized
    fun analyze(bitmap: Bitmap): IdentityProbeFrame = evaluate(bitmap, updateAcquisition = true, requireForeground = true)

    /**
     * High-resolution final verification. The still frame goes through the same position and
     * ridge checks as live scanning, plus stricter ridge thresholds and a full-resolution
     * fine-detail test.
     */
    @Synchronized
    fun validateStill(bitmap: Bitmap): IdentityStillCheck {
        // The size gate comes before any analysis; for example a 1280x720 still fails on height
        // and returns score 0.
        if (bitmap.width < 1_200 || bitmap.height < 900) {
            return IdentityStillCheck(false, 0.0, "Captured fingerprint resolution is too low for the 3-scan consensus.")
        }
        // Stateless evaluation: warm-up, calibration and lock are neither read nor changed, and
        // every cell counts as changed. As a result, presence depends on skin and shape alone, and
        // ready reflects only this frame's own all-good result.
        val report = evaluate(bitmap, updateAcquisition = false, requireForeground = false)
        // first is the standard deviation of the full-resolution Laplacian, second its mean
        // absolute value.
        val fine = fullResolutionFineDetail(bitmap)
        val fineDetailStd = fine.first
        val fineDetailMean = fine.second
        val fineEdgeLossAccepted =
            fineDetailStd >= STILL_FINE_DETAIL_STD_MIN &&
                fineDetailMean >= STILL_FINE_DETAIL_MEAN_MIN
        // A still must pass both the stricter ridge structure and the full-resolution fine detail.
        val stillRidgeStructureAccepted =
            report.sharpness >= STILL_SHARPNESS_MIN &&
                report.ridgeCoverage >= STILL_RIDGE_COVERAGE_MIN &&
                report.ridgeCoherence >= STILL_RIDGE_COHERENCE_MIN &&
                report.ridgeStrength >= STILL_RIDGE_STRENGTH_MIN &&
                report.ridgeTransitions >= STILL_RIDGE_TRANSITIONS_MIN &&
                fineEdgeLossAccepted
        // The report flags are nested: lightGood, focusGood and ridgesGood each require
        // positionGood, which requires fingerPresent. The still-only thresholds are added on top.
        val accepted =
            report.fingerPresent &&
                report.positionGood &&
                report.lightGood &&
                report.focusGood &&
                report.ridgesGood &&
                stillRidgeStructureAccepted
        // The displayed score blends the frame score with the fine-detail measurement.
        val fineDisplayScore = (fineDetailStd / 18.0 * 100.0).coerceIn(0.0, 100.0)
        // For example, a report score of 80 and fineDetailStd 12 give a fine score of 66.7 and a
        // display score of 80*0.72 + 66.7*0.28 ≈ 76.3.
        val displayScore = (report.score * 0.72 + fineDisplayScore * 0.28).coerceIn(0.0, 100.0)
        // Messages follow the gate order, so only the first failing check is reported. A still
        // whose fine detail passes but whose stricter ridge thresholds fail gets the
        // soft-ridge-field message.
        val message = when {
            !report.fingerPresent -> "The captured still does not contain a clear fingerprint pad."
            !report.positionGood -> "The fingerprint pad is too small or clipped in the captured still."
            !report.lightGood -> "The captured fingerprint has poor exposure or glare."
            !report.focusGood -> "The captured fingerprint is not sharply focused."
            !report.ridgesGood -> "The captured still does not contain enough repeated fingerprint ridge detail."
            // The text spells out 9.5 and 6.0, so it has to be kept in step with
            // STILL_FINE_DETAIL_STD_MIN and STILL_FINE_DETAIL_MEAN_MIN.
            !fineEdgeLossAccepted -> "Blur rejected: fine ridge detail is too soft (detail %.1f / %.1f; need ≥9.5/6.0).".format(fineDetailStd, fineDetailMean)
            !stillRidgeStructureAccepted ->
                "The full-resolution ridge field is still too soft for a 3-scan biometric set " +
                    "(sharp %.2f, ridge %.0f%%).".format(report.sharpness, report.ridgeCoverage * 100)
            else -> "Sharp ridge-resolved fingerprint scan accepted • fine detail %.1f.".format(fineDetailStd)
        }
        // The raw fine-detail values are returned alongside the blended score so callers can show
        // or log them.
        return IdentityStillCheck(accepted, displayScore, message, fineDetailStd, fineDetailMean)
    }

    /**
     * Measures the Laplacian response at the original capture resolution on the central pad
     * window. Returns its standard deviation and mean absolute value.
     */
    private fun fullResolutionFineDetail(bitmap: Bitmap): Pair<Double, Double> {
        // Tiny bitmaps return zeros, which fail both still fine-detail minimums.
        if (bitmap.width < 8 || bitmap.height < 8) return Pair(0.0, 0.0)
        // Crop bounds come from the FingerGuideGeometry fractions and are clamped to keep a border
        // of at least 1px. The right and bottom edges stay at least 2px past the left and top
        // edges.
        val left = (bitmap.width * FingerGuideGeometry.LEFT).toInt().coerceIn(1, bitmap.width - 3)
        val right = (bitmap.width * FingerGuideGeometry.RIGHT).toInt().coerceIn(left + 2, bitmap.width - 1)
        val top = (bitmap.height * FingerGuideGeometry.TOP).toInt().coerceIn(1, bitmap.height - 3)
        val bottom = (bitmap.height * FingerGuideGeometry.BOTTOM).toInt().coerceIn(top + 2, bitmap.height - 1)
        // Any failure from createBitmap becomes zero detail rather than an exception, so the still
        // is simply rejected.
        val crop = runCatching {
            Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
        }.getOrNull() ?: return Pair(0.0, 0.0)

        // The crop is downscaled so that its long edge is at most 1000px.
        val requestedScale = min(1.0, 1000.0 / max(crop.width, crop.height))
        // A scale within 0.1% of 1 reuses the crop. For example, a 2000x1500 crop gets scale 0.5
        // and becomes 1000x750, with each side floored at 8px.
        val scaledCrop = if (requestedScale >= 0.999) crop else Bitmap.createScaledBitmap(
            crop,
            max(8, (crop.width * requestedScale).toInt()),
            max(8, (crop.height * requestedScale).toInt()),
            true,
        )
        // The finally recycles the scaled copy and the crop on every return, including the early
        // ones; the caller's bitmap itself is left alone.
        try {
            val width = scaledCrop.width
            val height = scaledCrop.height
            if (width < 6 || height < 6) return Pair(0.0, 0.0)
            val pixels = IntArray(width * height)
            scaledCrop.getPixels(pixels, 0, width, 0, 0, width, height)
            var count = 0
            var sum = 0.0
            var sumSq = 0.0
            var mad = 0.0
            // The outer 1px border is skipped so all four neighbours exist. Unlike evaluate, every
            // interior pixel is visited, not every second one.
            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    val i = y * width + x
                    // Four-neighbour Laplacian: flat areas give 0, and a single pixel 40 luma
                    // brighter than its four neighbours gives 160.
                    val value = 4.0 * luma(pixels[i]) -
                        luma(pixels[i - 1]) - luma(pixels[i + 1]) -
                        luma(pixels[i - width]) - luma(pixels[i + width])
                    sum += value
                    sumSq += value * value
                    mad += abs(value)
                    count++
                }
            }
            // Fewer than 100 interior pixels counts as no detail; for example, a 10x10 image has
            // only 64.
            if (count < 100) return Pair(0.0, 0.0)
            val mean = sum / count
            // Variance is computed as mean of squares minus squared mean, clamped at 0 so rounding
            // cannot make the square root fail.
            val std = sqrt(max(0.0, sumSq / count - mean * mean))
            return Pair(std, mad / count)
        } finally {
            if (scaledCrop !== crop) scaledCrop.recycle()
            crop.recycle()
        }
    }

    /**
     * Shared scorer that samples the bitmap, measures a grid of cells, optionally advances warm-up
     * and calibration, then finds the pad and derives flags, progress, score and guidance.
     * updateAcquisition decides whether instance state is used and changed. requireForeground
     * decides whether the baseline difference and scene-change rejection apply.
     */
    private fun evaluate(bitmap: Bitmap, updateAcquisition: Boolean, requireForeground: Boolean): IdentityProbeFrame {
        // Statistics of one grid cell in sampled-image coordinates; x1 and y1 are exclusive
        // bounds.
        data class Cell(
            val x0: Int,
            val x1: Int,
            val y0: Int,
            val y1: Int,
            val meanY: Double,
            val meanCb: Double,
            val meanCr: Double,
            val skinFraction: Double,
            val glareFraction: Double,
            val contrast: Double,
            val strength: Double,
            val coherence: Double,
        )

        // Counts sign reversals of the luma slope along one row of the cell, stepping 2px. Steps
        // within ±1.7 keep the previous sign, so faint noise is ignored. For example, luma 100,
        // 104, 100, 104 gives slopes +4, −4, +4 and two flips. Coordinates are clamped so reads
        // stay inside the image.
        fun lineHorizontal(pixels: IntArray, width: Int, height: Int, cell: Cell, row: Int): Int {
            var lastSign = 0
            var previous = luma(pixels[row.coerceIn(1, height - 2) * width + (cell.x0 + 2).coerceIn(1, width - 2)])
            var flips = 0
            var x = cell.x0 + 4
            while (x < cell.x1 - 2) {
                val value = luma(pixels[row.coerceIn(1, height - 2) * width + x.coerceIn(1, width - 2)])
                val delta = value - previous
                val sign = if (delta > 1.7) 1 else if (delta < -1.7) -1 else 0
                if (sign != 0) {
                    if (lastSign != 0 && sign != lastSign) flips++
                    lastSign = sign
                }
                previous = value
                x += 2
            }
            return flips
        }

        // Same count down one column; note that height comes before width in this parameter list.
        fun lineVertical(pixels: IntArray, cell: Cell, height: Int, width: Int, column: Int): Int {
            var lastSign = 0
            var previous = luma(pixels[(cell.y0 + 2).coerceIn(1, height - 2) * width + column.coerceIn(1, width - 2)])
            var flips = 0
            var y = cell.y0 + 4
            while (y < cell.y1 - 2) {
                val value = luma(pixels[y.coerceIn(1, height - 2) * width + column.coerceIn(1, width - 2)])
                val delta = value - previous
                val sign = if (delta > 1.7) 1 else if (delta < -1.7) -1 else 0
                if (sign != 0) {
                    if (lastSign != 0 && sign != lastSign) flips++
                    lastSign = sign
                }
                previous = value
                y += 2
            }
            return flips
        }

        // Samples the rows and columns at the quarter, half and three-quarter positions, averages
        // the flips per direction and keeps the larger value, so ridges running either way score.
        // For example, row flips 4, 5, 6 and column flips 1, 2, 0 give max(5, 1) = 5.
        fun transitionScore(pixels: IntArray, width: Int, height: Int, cell: Cell): Double {
            val rows = intArrayOf(cell.y0 + (cell.y1 - cell.y0) / 4, cell.y0 + (cell.y1 - cell.y0) / 2, cell.y0 + (cell.y1 - cell.y0) * 3 / 4)
            val columns = intArrayOf(cell.x0 + (cell.x1 - cell.x0) / 4, cell.x0 + (cell.x1 - cell.x0) / 2, cell.x0 + (cell.x1 - cell.x0) * 3 / 4)
            val horizontal = rows.sumOf { lineHorizontal(pixels, width, height, cell, it) }.toDouble() / rows.size
            val vertical = columns.sumOf { lineVertical(pixels, cell, height, width, it) }.toDouble() / columns.size
            return max(horizontal, vertical)
        }

        // Inputs under 160px return a default frame without touching any state, so warm-up and
        // calibration do not advance.
        if (bitmap.width < 160 || bitmap.height < 160) {
            return IdentityProbeFrame()
        }
        val maxSide = 760
        // The long side is scaled down to at most 760px, then each side is floored at 260px. For
        // example, 1920x1080 becomes about 760x427, while a 160x160 input is upscaled to 260x260.
        val scale = min(1.0, maxSide.toDouble() / max(bitmap.width, bitmap.height))
        val width = max(260, (bitmap.width * scale).toInt())
        val height = max(260, (bitmap.height * scale).toInt())
        // The input is used directly only when its size is unchanged; any scaled copy is recycled
        // in the finally.
        val sampled = if (width == bitmap.width && height == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        try {
            val pixels = IntArray(width * height)
            sampled.getPixels(pixels, 0, width, 0, 0, width, height)
            // Central region of interest, split into a COLS x ROWS grid of cells.
            val left = (width * FingerGuideGeometry.LEFT).toInt().coerceIn(0, width - 2)
            val right = (width * FingerGuideGeometry.RIGHT).toInt().coerceIn(left + 2, width)
            val top = (height * FingerGuideGeometry.TOP).toInt().coerceIn(0, height - 2)
            val bottom = (height * FingerGuideGeometry.BOTTOM).toInt().coerceIn(top + 2, height)

            // Cells are appended row-major, so index i is row i / COLS and column i % COLS. This
            // matches the baseline arrays and largestComponent.
            val cells = ArrayList<Cell>(CELL_COUNT)
            for (row in 0 until ROWS) {
                for (col in 0 until COLS) {
                    // Integer division spreads leftover pixels so the cells tile the region
                    // without gaps. For example, a 300px-wide region gives offsets 0, 37, 75, 112
                    // and so on from left.
                    val x0 = left + (right - left) * col / COLS
                    val x1 = left + (right - left) * (col + 1) / COLS
                    val y0 = top + (bottom - top) * row / ROWS
                    val y1 = top + (bottom - top) * (row + 1) / ROWS
                    var count = 0
                    var skin = 0
                    var glare = 0
                    var sumY = 0.0
                    var sumCb = 0.0
                    var sumCr = 0.0
                    var sumY2 = 0.0
                    var gradient = 0.0
                    var gxx = 0.0
                    var gyy = 0.0
                    var gxy = 0.0
                    // Every second pixel in each direction is sampled, at least 2px inside the
                    // cell and the image, so the ±1 neighbour reads for gx and gy stay in bounds.
                    var y = max(2, y0 + 2)
                    while (y < min(height - 2, y1 - 2)) {
                        var x = max(2, x0 + 2)
                        while (x < min(width - 2, x1 - 2)) {
                            val color = pixels[y * width + x]
                            val (luminance, cb, cr) = ycbcr(color)
                            val gx = luma(pixels[y * width + x + 1]) - luma(pixels[y * width + x - 1])
                            val gy = luma(pixels[(y + 1) * width + x]) - luma(pixels[(y - 1) * width + x])
                            val g = sqrt(gx * gx + gy * gy)
                            count++
                            if (broadFingerChroma(color)) skin++
                            if (luminance >= 244.0) glare++
                            sumY += luminance
                            sumCb += cb
                            sumCr += cr
                            sumY2 += luminance * luminance
                            gradient += g
                            // These structure-tensor sums feed the coherence value below.
                            gxx += gx * gx
                            gyy += gy * gy
                            gxy += gx * gy
                            x += 2
                        }
                        y += 2
                    }
                    // A cell with fewer than 12 samples gets neutral statistics: chroma 128 and
                    // zero skin, contrast, strength and coherence. Its zero skin fraction keeps it
                    // from ever becoming skin-like.
                    if (count < 12) {
                        cells += Cell(x0, x1, y0, y1, 0.0, 128.0, 128.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                    } else {
                        val mean = sumY / count
                        // Coherence equals sqrt((gxx−gyy)² + 4gxy²) / (gxx+gyy). It runs from 0
                        // when there is no dominant direction to 1 when all gradients share one
                        // axis. For example, purely vertical gradients (gxx=0, gyy=G, gxy=0) give
                        // G/G = 1.
                        val denom = gxx + gyy
                        cells += Cell(
                            x0, x1, y0, y1,
                            meanY = mean,
                            meanCb = sumCb / count,
                            meanCr = sumCr / count,
                            skinFraction = skin.toDouble() / count,
                            glareFraction = glare.toDouble() / count,
                            contrast = sqrt(max(0.0, sumY2 / count - mean * mean)),
                            strength = gradient / count,
                            coherence = if (denom <= 1e-6) 0.0 else sqrt((gxx - gyy) * (gxx - gyy) + 4.0 * gxy * gxy) / denom,
                        )
                    }
                }
            }

            // Warm-up returns before calibration or detection and discards the computed cells.
            // Progress goes from 0.04 after the first frame to 0.07 after the fourth.
            if (updateAcquisition && warmupFrames < WARMUP_FRAMES) {
                warmupFrames++
                return IdentityProbeFrame(
                    calibrationFrames = 0,
                    progress = 0.03f + (warmupFrames.toFloat() / WARMUP_FRAMES) * 0.04f,
                    message = "Keep the centre guide empty • camera settling $warmupFrames/$WARMUP_FRAMES.",
                )
            }

            // Each calibration frame adds its per-cell means to the sums. The BASELINE_REQUIRED-th
            // frame fixes the averages but still returns a calibration result, so detection starts
            // on the next call. Progress goes from 0.09 to 0.16.
            if (updateAcquisition && baselineY == null) {
                for (i in cells.indices) {
                    baselineYSum[i] += cells[i].meanY
                    baselineCbSum[i] += cells[i].meanCb
                    baselineCrSum[i] += cells[i].meanCr
                }
                baselineFrames++
                if (baselineFrames >= BASELINE_REQUIRED) {
                    baselineY = DoubleArray(CELL_COUNT) { baselineYSum[it] / baselineFrames }
                    baselineCb = DoubleArray(CELL_COUNT) { baselineCbSum[it] / baselineFrames }
                    baselineCr = DoubleArray(CELL_COUNT) { baselineCrSum[it] / baselineFrames }
                }
                return IdentityProbeFrame(
                    calibrationReady = baselineY != null,
                    calibrationFrames = baselineFrames,
                    progress = 0.08f + (baselineFrames.toFloat() / BASELINE_REQUIRED) * 0.08f,
                    message = if (baselineY == null) {
                        "Keep the centre guide EMPTY • calibrating scanner $baselineFrames/$BASELINE_REQUIRED."
                    } else {
                        "Scanner calibrated • now place one index fingerprint pad inside the guide."
                    },
                )
            }

            // Snapshots of the baseline; they are null only for stills, where requireForeground
            // skips the comparison anyway.
            val baseY = baselineY
            val baseCb = baselineCb
            val baseCr = baselineCr
            val changed = BooleanArray(CELL_COUNT)
            val skinLike = BooleanArray(CELL_COUNT)
            var changedCells = 0
            var skinChangedCells = 0
            var centerChangedCells = 0
            var centerSkinChangedCells = 0
            var centerCells = 0
            for (i in cells.indices) {
                val cell = cells[i]
                val row = i / COLS
                val col = i % COLS
                // Each channel difference is scaled (Y by 12, Cb and Cr by 8) and combined as a
                // Euclidean length. For example, Y up by 9 and Cr up by 6 give sqrt(0.5625 +
                // 0.5625) ≈ 1.06, which counts as changed. Without a baseline comparison the
                // distance is fixed at 1.0, so every cell counts as changed.
                val chromaDistance = if (!requireForeground || baseY == null || baseCb == null || baseCr == null) {
                    1.0
                } else {
                    val dy = abs(cell.meanY - baseY[i]) / 12.0
                    val dcb = abs(cell.meanCb - baseCb[i]) / 8.0
                    val dcr = abs(cell.meanCr - baseCr[i]) / 8.0
                    sqrt(dy * dy + dcb * dcb + dcr * dcr)
                }
                // A cell is skin-like only if it changed and at least 18% of its samples pass
                // broadFingerChroma.
                val broadSkin = cell.skinFraction >= 0.18
                changed[i] = chromaDistance >= 1.0
                skinLike[i] = changed[i] && broadSkin
                if (changed[i]) changedCells++
                if (skinLike[i]) skinChangedCells++
                val normalizedX = (col + 0.5) / COLS
                val normalizedY = (row + 0.5) / ROWS
                if (normalizedX in 0.20..0.80 && normalizedY in 0.12..0.88) {
                    centerCells++
                    if (changed[i]) centerChangedCells++
                    if (skinLike[i]) centerSkinChangedCells++
                }
            }

            // Only the largest 4-connected group of skin-like cells is treated as the pad; its
            // bounding-box spans feed the presence and position checks.
            val component = largestComponent(skinLike)
            val componentMask = BooleanArray(CELL_COUNT)
            for (i in component) componentMask[i] = true
            var minRow = ROWS
            var maxRow = -1
            var minCol = COLS
            var maxCol = -1
            for (i in component) {
                val row = i / COLS
                val col = i % COLS
                minRow = min(minRow, row)
                maxRow = max(maxRow, row)
                minCol = min(minCol, col)
                maxCol = max(maxCol, col)
            }
            // For example, a component covering rows 2 through 7 has spanRows 6.
            val spanRows = if (component.isEmpty()) 0 else maxRow - minRow + 1
            val spanCols = if (component.isEmpty()) 0 else maxCol - minCol + 1

            var ridgeCells = 0
            var coherenceSum = 0.0
            var strengthSum = 0.0
            var transitionSum = 0.0
            var meanSum = 0.0
            var glareSum = 0.0
            var sharpnessSum = 0.0
            // transitionScore reads pixels, so it is run only for component cells rather than the
            // whole grid.
            for (i in component) {
                val cell = cells[i]
                val transitions = transitionScore(pixels, width, height, cell)
                // A ridge cell needs mid-range brightness, some contrast, enough gradient
                // strength, some orientation and at least 3 slope reversals along a sampled line.
                val ridge = cell.meanY in 24.0..238.0 &&
                    cell.contrast >= 3.0 &&
                    cell.strength >= 2.55 &&
                    cell.coherence >= 0.14 &&
                    transitions >= 3.0
                if (ridge) {
                    ridgeCells++
                    coherenceSum += cell.coherence
                    strengthSum += cell.strength
                    transitionSum += transitions
                }
                // meanY, glare and sharpness average over all component cells, whereas the ridge
                // averages cover ridge cells only.
                meanSum += cell.meanY
                glareSum += cell.glareFraction
                sharpnessSum += cell.strength
            }

            val areaFraction = component.size.toDouble() / CELL_COUNT
            val centerSkinFraction = if (centerCells == 0) 0.0 else centerSkinChangedCells.toDouble() / centerCells
            val centerChangedFraction = if (centerCells == 0) 0.0 else centerChangedCells.toDouble() / centerCells
            val skinFraction = skinChangedCells.toDouble() / CELL_COUNT
            val foregroundFraction = changedCells.toDouble() / CELL_COUNT
            // coerceAtLeast(1) keeps an empty component from dividing by zero; the averages are
            // then 0.
            val meanY = meanSum / component.size.coerceAtLeast(1)
            val glare = glareSum / component.size.coerceAtLeast(1)
            val sharpness = sharpnessSum / component.size.coerceAtLeast(1)
            val ridgeCoverage = if (component.isEmpty()) 0.0 else ridgeCells.toDouble() / component.size
            val ridgeCoherence = if (ridgeCells == 0) 0.0 else coherenceSum / ridgeCells
            val ridgeStrength = if (ridgeCells == 0) 0.0 else strengthSum / ridgeCells
            val ridgeTransitions = if (ridgeCells == 0) 0.0 else transitionSum / ridgeCells

            // Enough skin in the frame and in the centre marks a close pad rather than a
            // change of the whole scene.
            val closePadEvidence = skinFraction >= 0.22 && centerSkinFraction >= 0.34
            // When 97% or more of the cells changed (at least 78 of 80) and there is no close-pad
            // evidence, the frame is read as scene movement rather than a finger. This never
            // applies to stills.
            val sceneChangeRejected = requireForeground &&
                foregroundFraction >= 0.97 &&
                !closePadEvidence
            // The presence floor matches itself: 10 cells is exactly the 0.125 area fraction.
            val fingerPresent = !sceneChangeRejected &&
                component.size >= 10 &&
                spanCols >= 3 &&
                spanRows >= 3 &&
                areaFraction >= 0.125 &&
                skinFraction >= 0.11 &&
                centerSkinFraction >= 0.18
            // Position needs the pad to cover 55–90% of the grid, which is 44 to 72 cells, plus a
            // tall enough span and a mostly changed, skin-like centre.
            val positionGood = fingerPresent &&
                component.size >= 24 &&
                spanCols >= 4 &&
                spanRows >= 5 &&
                areaFraction in POSITION_MIN_COVERAGE..POSITION_MAX_COVERAGE &&
                centerSkinFraction >= 0.35 &&
                centerChangedFraction >= 0.50
            // Brightness and glare are judged over the pad's cells only; glare counts samples with
            // luma of 244 or more.
            val lightGood = positionGood && meanY in 32.0..226.0 && glare < 0.13

            // Track the sharpest response of the current pad; the peak decays slowly while the
            // pad is present and resets once it is gone.
            if (updateAcquisition) {
                // When positioned, the peak is the new sharpness or 0.992 of the old peak,
                // whichever is larger. For example, peak 5.0 and sharpness 4.0 give 4.96, a ratio
                // of 0.81, below 0.90. A present but unpositioned pad decays the peak by 0.96 per
                // frame.
                if (positionGood) {
                    focusPeakSharpness = max(sharpness, focusPeakSharpness * 0.992)
                } else if (!fingerPresent) {
                    focusPeakSharpness = 0.0
                } else {
                    focusPeakSharpness *= 0.96
                }
            }
            // For stills the peak is the frame's own sharpness, so focusPeakRatio is 1 whenever
            // sharpness is above zero.
            val peakSharpness = if (updateAcquisition) max(focusPeakSharpness, sharpness) else sharpness
            val focusPeakRatio = if (peakSharpness <= 1e-6) 0.0 else (sharpness / peakSharpness).coerceIn(0.0, 1.0)
            // Requiring 90% of the recent peak means a pad that was sharper a moment ago must
            // return to its best focus.
            val focusGood = positionGood &&
                sharpness >= FOCUS_SHARPNESS_MIN &&
                focusPeakRatio >= FOCUS_PEAK_RATIO_MIN &&
                ridgeCells >= 3
            val ridgesGood = positionGood &&
                ridgeCells >= 4 &&
                ridgeCoverage >= RIDGE_COVERAGE_MIN &&
                ridgeCoherence >= RIDGE_COHERENCE_MIN &&
                ridgeStrength >= RIDGE_STRENGTH_MIN &&
                ridgeTransitions >= RIDGE_TRANSITIONS_MIN

            // A good frame starts a short lock; the scan latches once the lock has lasted
            // SCAN_LOCK_MS without losing the pad for too many frames.
            val currentGood = positionGood && lightGood && focusGood && ridgesGood
            // elapsedRealtime is monotonic and keeps counting through sleep, so lock timing is not
            // affected by clock changes.
            val nowMs = SystemClock.elapsedRealtime()
            if (updateAcquisition) {
                // Only a fully good frame starts a lock; keeping it needs only presence and
                // position, so dips in light, focus or ridges do not break it. For example, five
                // unpositioned frames in a row (more than 4) clear the lock, latch and count.
                if (!scanLocked && currentGood) {
                    scanLocked = true
                    scanStartedAtMs = nowMs
                    lockMissingFrames = 0
                    consecutiveGood = 1
                } else if (scanLocked) {
                    if (fingerPresent && positionGood) {
                        lockMissingFrames = 0
                    } else {
                        lockMissingFrames++
                    }
                    if (lockMissingFrames > MAX_LOCK_MISSING_FRAMES) {
                        scanLocked = false
                        scanStartedAtMs = 0L
                        lockMissingFrames = 0
                        consecutiveGood = 0
                        latched = false
                    } else if (currentGood) {
                        consecutiveGood = (consecutiveGood + 1).coerceAtMost(99)
                    }
                } else {
                    consecutiveGood = 0
                }
                // Latching happens once the lock has lasted 900ms.
                if (scanLocked && nowMs - scanStartedAtMs >= SCAN_LOCK_MS) latched = true
            }
            // For stills, ready is just this frame's currentGood.
            val effectiveLatched = if (updateAcquisition) latched else currentGood
            val lockElapsedMs = if (updateAcquisition && scanLocked) (nowMs - scanStartedAtMs).coerceAtLeast(0L) else 0L
            val lockRemainingMs = (SCAN_LOCK_MS - lockElapsedMs).coerceAtLeast(0L)
            // Remaining time above 600ms shows 3, above 300ms shows 2, otherwise 1. For example,
            // 400ms elapsed leaves 500ms and shows 2. The countdown is 0 when unlocked, latched or
            // for stills.
            val countdownSeconds = if (!updateAcquisition || !scanLocked || latched) 0 else when {
                lockRemainingMs > (SCAN_LOCK_MS * 2 / 3) -> 3
                lockRemainingMs > (SCAN_LOCK_MS / 3) -> 2
                else -> 1
            }
            // Focus and light together count as one readiness step, giving four steps in all.
            val readinessCount = listOf(fingerPresent, positionGood, focusGood && lightGood, ridgesGood).count { it }
            // Latched gives 1. A lock gives 0.88–0.99 by elapsed fraction. Otherwise progress is
            // 0.16 plus 0.175 per readiness step; for example, two steps give 0.51.
            val progress = when {
                effectiveLatched -> 1f
                updateAcquisition && scanLocked -> (0.88f + (lockElapsedMs.toFloat() / SCAN_LOCK_MS) * 0.11f).coerceIn(0.88f, 0.99f)
                else -> (0.16f + (readinessCount / 4f) * 0.70f).coerceIn(0.16f, 0.86f)
            }

            // The weights sum to 1.0 and each term is scaled and capped at 100 before weighting.
            // For example, sharpness 5 contributes 75 * 0.22 = 16.5. The total is truncated to an
            // integer.
            val qualityScore =
                ((sharpness * 15.0).coerceIn(0.0, 100.0) * 0.22 +
                    (ridgeCoverage * 260.0).coerceIn(0.0, 100.0) * 0.25 +
                    (ridgeCoherence * 330.0).coerceIn(0.0, 100.0) * 0.16 +
                    (ridgeStrength * 17.0).coerceIn(0.0, 100.0) * 0.14 +
                    (ridgeTransitions * 12.0).coerceIn(0.0, 100.0) * 0.13 +
                    (centerSkinFraction * 100.0).coerceIn(0.0, 100.0) * 0.10)
                    .toInt()
                    .coerceIn(0, 100)

            // The first matching case wins, so lock messages take priority and a locked scan keeps
            // showing its countdown even on a poor frame.
            val guidance = when {
                effectiveLatched -> "ACQUIRED • scan complete — capturing now."
                updateAcquisition && scanLocked -> "LOCKED • keep still • scan completes in $countdownSeconds…"
                sceneChangeRejected -> "Scene changed too much • keep the phone still and show only one fingerprint pad."
                !fingerPresent -> "Scanner ready • place ONE index fingerprint pad inside the centre guide."
                !positionGood && areaFraction < POSITION_MIN_COVERAGE ->
                    "Finger detected • move CLOSER until the fingerprint PAD fills the guide and the ridges snap into focus."
                !positionGood && areaFraction > POSITION_MAX_COVERAGE ->
                    "Pad is extremely close/clipped • move back only a few millimetres."
                !positionGood -> "Finger detected • centre the fingerprint pad inside the guide."
                meanY < 32.0 -> "Finger positioned • image too dark."
                glare >= 0.13 || meanY > 226.0 -> "Finger positioned • reduce glare with a tiny tilt."
                !focusGood -> "Pad is close • move it a few millimetres closer/back until the FOCUS PEAK reaches the ridge lines."
                !ridgesGood -> "Focus is close • hold the pad still until repeated ridge detail is confirmed."
                else -> "Fingerprint confirmed • hold still ${if (updateAcquisition) consecutiveGood else 1}/2."
            }
            // The four parts are capped at 38, 28, 20 and 14, which add up to 100. For example, an
            // area fraction of 0.6 alone already reaches its 38 cap.
            val centerFingerConfidence = ((areaFraction * 210.0).coerceIn(0.0, 38.0) +
                (centerSkinFraction * 55.0).coerceIn(0.0, 28.0) +
                (centerChangedFraction * 40.0).coerceIn(0.0, 20.0) +
                if (spanCols >= 3 && spanRows >= 3) 14.0 else 0.0).toInt().coerceIn(0, 100)
            // For stills, stableFrames is 2 when the frame is fully good so it matches the live
            // hold count, and scanLocked is always false.
            return IdentityProbeFrame(
                ready = effectiveLatched,
                calibrationReady = baselineY != null || !requireForeground,
                calibrationFrames = baselineFrames,
                fingerPresent = fingerPresent,
                positionGood = positionGood,
                lightGood = lightGood,
                focusGood = focusGood,
                ridgesGood = ridgesGood,
                stableFrames = if (updateAcquisition) consecutiveGood else if (currentGood) 2 else 0,
                score = qualityScore,
                progress = progress,
                message = guidance,
                mean = meanY,
                skinCoverage = skinFraction,
                centerSkinCoverage = centerSkinFraction,
                foregroundCoverage = foregroundFraction,
                connectedCoverage = areaFraction,
                sharpness = sharpness,
                ridgeCoverage = ridgeCoverage,
                ridgeCoherence = ridgeCoherence,
                ridgeStrength = ridgeStrength,
                ridgeTransitions = ridgeTransitions,
                strongRidgeCells = ridgeCells,
                componentCells = component.size,
                glareFraction = glare,
                scanLocked = if (updateAcquisition) scanLocked else false,
                scanElapsedMs = lockElapsedMs,
                scanTargetMs = SCAN_LOCK_MS,
                countdown = countdownSeconds,
                fingerConfidence = centerFingerConfidence,
                positionMinCoverage = POSITION_MIN_COVERAGE,
                positionMaxCoverage = POSITION_MAX_COVERAGE,
                focusSharpnessMin = FOCUS_SHARPNESS_MIN,
                ridgeCoverageMin = RIDGE_COVERAGE_MIN,
                ridgeCoherenceMin = RIDGE_COHERENCE_MIN,
                ridgeStrengthMin = RIDGE_STRENGTH_MIN,
                ridgeTransitionsMin = RIDGE_TRANSITIONS_MIN,
                focusPeakSharpness = peakSharpness,
                focusPeakRatio = focusPeakRatio,
            )
        } finally {
            // The warm-up and calibration returns also pass through here, so the scaled copy is
            // released on every path.
            if (sampled !== bitmap) sampled.recycle()
        }
    }

    /**
     * Full-range BT.601 (JPEG) conversion of a packed ARGB int; the alpha byte is ignored.
     */
    private fun ycbcr(color: Int): Triple<Double, Double, Double> {
        val r = (color shr 16) and 0xff
        val g = (color shr 8) and 0xff
        val b = color and 0xff
        val y = 0.299 * r + 0.587 * g + 0.114 * b
        val cb = 128.0 - 0.168736 * r - 0.331264 * g + 0.5 * b
        val cr = 128.0 + 0.5 * r - 0.418688 * g - 0.081312 * b
        return Triple(y, cb, cr)
    }

    /**
     * Same Y as ycbcr without the chroma work; used for the many neighbour reads.
     */
    private fun luma(color: Int): Double {
        val r = (color shr 16) and 0xff
        val g = (color shr 8) and 0xff
        val b = color and 0xff
        return 0.299 * r + 0.587 * g + 0.114 * b
    }

    /**
     * Per-pixel test behind each cell's skinFraction. A pure grey (r=g=b) has Cb and Cr of 128,
     * which are inside the ranges, so only the spread check of at least 2 rejects it.
     */
    private fun broadFingerChroma(color: Int): Boolean {
        val r = (color shr 16) and 0xff
        val g = (color shr 8) and 0xff
        val b = color and 0xff
        val (y, cb, cr) = ycbcr(color)
        val maxRgb = max(r, max(g, b))
        val minRgb = min(r, min(g, b))
        // Broad skin-tone range in YCbCr, with red not falling below blue or far below green.
        return y in 12.0..252.0 && cb in 58.0..178.0 && cr in 96.0..232.0 &&
            r >= b - 8 && r >= g * 0.72 && (maxRgb - minRgb) >= 2
    }

    /**
     * Breadth-first flood fill over the row-major grid using 4-neighbours. Returns the indices of
     * the largest set group, or an empty array if no cell is set.
     */
    private fun largestComponent(mask: BooleanArray): IntArray {
        val visited = BooleanArray(mask.size)
        var best = IntArray(0)
        for (start in mask.indices) {
            if (!mask[start] || visited[start]) continue
            // Both buffers are sized to the whole grid; marking cells visited when they are queued
            // ensures no cell is queued twice.
            val queue = IntArray(mask.size)
            val members = IntArray(mask.size)
            var qh = 0
            var qt = 0
            var mt = 0
            queue[qt++] = start
            visited[start] = true
            while (qh < qt) {
                val cell = queue[qh++]
                members[mt++] = cell
                val row = cell / COLS
                val col = cell % COLS
                for (next in intArrayOf(cell - 1, cell + 1, cell - COLS, cell + COLS)) {
                    if (next !in mask.indices || visited[next] || !mask[next]) continue
                    val nextRow = next / COLS
                    val nextCol = next % COLS
                    // This distance check stops cell − 1 and cell + 1 from wrapping across row
                    // ends. For example, index 7 (row 0, column 7) and index 8 (row 1, column 0)
                    // are adjacent in index but 8 apart on the grid.
                    if (abs(nextRow - row) + abs(nextCol - col) != 1) continue
                    visited[next] = true
                    queue[qt++] = next
                }
            }
            // A strictly larger group is required, so on a tie the group found first is kept.
            if (mt > best.size) best = members.copyOf(mt)
        }
        return best
    }

    /**
     * The grid is 8 columns by 10 rows, 80 cells; every coverage fraction in evaluate is out of
     * this count.
     */
    companion object {
        private const val COLS = 8
        private const val ROWS = 10
        private const val CELL_COUNT = COLS * ROWS
        private const val BASELINE_REQUIRED = 8
        private const val WARMUP_FRAMES = 4
        private const val POSITION_MIN_COVERAGE = 0.55
        private const val POSITION_MAX_COVERAGE = 0.90
        private const val FOCUS_SHARPNESS_MIN = 2.70
        private const val FOCUS_PEAK_RATIO_MIN = 0.90
        private const val RIDGE_COVERAGE_MIN = 0.18
        private const val RIDGE_COHERENCE_MIN = 0.130
        private const val RIDGE_STRENGTH_MIN = 2.45
        private const val RIDGE_TRANSITIONS_MIN = 3.0
        private const val STILL_FINE_DETAIL_STD_MIN = 9.5
        private const val STILL_FINE_DETAIL_MEAN_MIN = 6.0
        private const val STILL_SHARPNESS_MIN = 4.20
        private const val STILL_RIDGE_COVERAGE_MIN = 0.30
        private const val STILL_RIDGE_COHERENCE_MIN = 0.180
        private const val STILL_RIDGE_STRENGTH_MIN = 3.25
        private const val STILL_RIDGE_TRANSITIONS_MIN = 3.80
        /**
         * Also sets the countdown thirds (600ms and 300ms) and the span of lock progress.
         */
        private const val SCAN_LOCK_MS = 900L
        private const val MAX_LOCK_MISSING_FRAMES = 4
    }
}

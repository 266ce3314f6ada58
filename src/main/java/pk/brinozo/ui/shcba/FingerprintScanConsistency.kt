/*
 * Reduces each scan to a RidgeSignature and blends two similarities into a 0–100 score. To build a
 * signature, the scan is subsampled, cropped to the guide region and scaled to 160×224. It is then
 * standardized and high-passed, and summarized as an 8×11 grid of weighted double-angle
 * orientation vectors. Orientation agreement is searched over block shifts of up to one block each
 * way. Texture correlation is searched over pixel shifts of up to 8.
 * compareThreeFingerprintMinutiae uses the resulting score as its structural check.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Compares two scans by their block ridge orientation field and by the
 * correlation of their high-pass ridge texture.
 */
fun compareFingerprintScans(pathA: String, pathB: String): FingerprintScanMatch {
    val a = loadRidgeSignature(pathA)
    val b = loadRidgeSignature(pathB)
    // An unreadable scan yields zero for all three scores.
    if (a == null || b == null) {
        return FingerprintScanMatch(
            false,
            0,
            0,
            0,
            "Could not read one of the fingerprint scans."
        )
    }

    val orientation = bestOrientationSimilarity(a, b)
    val texture = bestTextureCorrelation(a, b)
    // For example, orientation 0.80 and texture 0.60 blend to 0.432 + 0.276 = 0.708, which gives
    // score 70, orientation 80 and texture 60.
    val combined = (0.54 * orientation + 0.46 * texture).coerceIn(0.0, 1.0)
    val score = (combined * 100).toInt().coerceIn(0, 100)
    val orientationScore = (orientation * 100).toInt().coerceIn(0, 100)
    val textureScore = (texture * 100).toInt().coerceIn(0, 100)
    // All three gates must pass, so a high combined score with weak texture still fails.
    val same = score >= 68 && orientationScore >= 62 && textureScore >= 56
    val reason = if (same) {
        "Repeated scan is consistent with the previous capture."
    } else {
        "Repeated scan does not agree closely enough with the previous fingerprint capture."
    }
    return FingerprintScanMatch(same, score, orientationScore, textureScore, reason)
}

private fun loadRidgeSignature(path: String): RidgeSignature? {
    val file = File(path)
    if (!file.exists() || file.length() < 10_000L) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // The sample size doubles until the longer side divided by it is at most 1,200. For example,
    // 4,000 px stops at sample 4, giving 1,000 px.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 1_200) sample *= 2
    val sourceBitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null

    val left = (sourceBitmap.width * FingerGuideGeometry.LEFT).toInt().coerceIn(0, sourceBitmap.width - 2)
    val right = (sourceBitmap.width * FingerGuideGeometry.RIGHT).toInt().coerceIn(left + 2, sourceBitmap.width)
    val top = (sourceBitmap.height * FingerGuideGeometry.TOP).toInt().coerceIn(0, sourceBitmap.height - 2)
    val bottom = (sourceBitmap.height * FingerGuideGeometry.BOTTOM).toInt().coerceIn(top + 2, sourceBitmap.height)
    // If the crop fails, the source is released and null is returned. Unlike normalizePad, there
    // is no fallback to the whole image.
    val cropped = runCatching { Bitmap.createBitmap(sourceBitmap, left, top, right - left, bottom - top) }
        .getOrElse {
            sourceBitmap.recycle()
            return null
        }
    // The crop is scaled straight to 160×224 with no aspect trimming, so its proportions may
    // stretch.
    val normalized = Bitmap.createScaledBitmap(cropped, 160, 224, true)
    if (cropped !== sourceBitmap) cropped.recycle()
    sourceBitmap.recycle()

    return try {
        val w = normalized.width
        val h = normalized.height
        val pixels = IntArray(w * h)
        normalized.getPixels(pixels, 0, w, 0, 0, w, h)
        val gray = DoubleArray(w * h)
        var mean = 0.0
        pixels.indices.forEach { i ->
            val p = pixels[i]
            val yVal = 0.299 * ((p shr 16) and 0xff) + 0.587 * ((p shr 8) and 0xff) + 0.114 * (p and 0xff)
            gray[i] = yVal
            mean += yVal
        }
        mean /= gray.size
        var variance = 0.0
        gray.forEach { variance += (it - mean) * (it - mean) }
        // Standardizes luma to zero mean and unit spread, then clips to ±3. The spread floor of 7
        // keeps near-flat images from being strongly amplified.
        val sd = sqrt(variance / gray.size).coerceAtLeast(7.0)
        gray.indices.forEach { i -> gray[i] = (((gray[i] - mean) / sd).coerceIn(-3.0, 3.0)) }

        // Integral image for fast local background estimation.
        val integral = DoubleArray((w + 1) * (h + 1))
        // The integral image has an extra zero row and column. Each cell is the row above plus the
        // running sum of the current row, so it holds the sum of the rectangle above and to the
        // left.
        for (y in 0 until h) {
            var rowSum = 0.0
            for (x in 0 until w) {
                rowSum += gray[y * w + x]
                integral[(y + 1) * (w + 1) + (x + 1)] = integral[y * (w + 1) + (x + 1)] + rowSum
            }
        }
        val hp = DoubleArray(w * h)
        var hpVar = 0.0
        for (y in 0 until h) for (x in 0 until w) {
            val idx = y * w + x
            // Subtracting an 11×11 box mean removes slow illumination changes and keeps ridge and
            // valley contrast.
            hp[idx] = gray[idx] - localMean(w, h, integral, x, y)
            hpVar += hp[idx] * hp[idx]
        }
        // The spread floor of 0.12 keeps a flat high-pass image from being amplified, and the
        // values are then clipped to ±4.
        val hpSd = sqrt(hpVar / hp.size).coerceAtLeast(0.12)
        hp.indices.forEach { hp[it] = (hp[it] / hpSd).coerceIn(-4.0, 4.0) }

        val blockCols = 8
        val blockRows = 11
        val blockCos = DoubleArray(blockCols * blockRows)
        val blockSin = DoubleArray(blockCols * blockRows)
        val blockWeight = DoubleArray(blockCols * blockRows)

        for (by in 0 until blockRows) for (bx in 0 until blockCols) {
            // Block edges use integer division. Columns are 20 px wide (160 / 8). Rows alternate
            // between 20 and 21 px, because 224 / 11 is not whole: block 0 spans 0–20 and block 1
            // spans 20–40.
            val xStart = bx * w / blockCols
            val xEnd = (bx + 1) * w / blockCols
            val yStart = by * h / blockRows
            val yEnd = (by + 1) * h / blockRows
            var sumXX = 0.0
            var sumYY = 0.0
            var sumXY = 0.0
            var energy = 0.0
            // Samples every second pixel and skips each block's border line, so the central
            // differences stay inside the image.
            for (y in max(1, yStart + 1) until min(h - 1, yEnd - 1) step 2) {
                for (x in max(1, xStart + 1) until min(w - 1, xEnd - 1) step 2) {
                    val gx = hp[y * w + x + 1] - hp[y * w + x - 1]
                    val gy = hp[(y + 1) * w + x] - hp[(y - 1) * w + x]
                    sumXX += gx * gx
                    sumYY += gy * gy
                    sumXY += gx * gy
                    energy += sqrt(gx * gx + gy * gy)
                }
            }
            val denom = sumXX + sumYY
            val k = by * blockCols + bx
            // A block with no gradient keeps zero cos, sin and weight.
            if (denom > 1e-6) {
                // Double-angle orientation is equivalent for 0° and 180°, so it
                // is ideal for ridge lines, where direction of slope is irrelevant.
                blockCos[k] = (sumXX - sumYY) / denom
                blockSin[k] = 2.0 * sumXY / denom
                // Coherence is 1 for a single dominant direction and 0 when the gradients are
                // isotropic, for example when sumXX equals sumYY and sumXY is 0. Dividing energy
                // by 90 lowers the weight of faint blocks.
                val coherence = sqrt((sumXX - sumYY) * (sumXX - sumYY) + 4.0 * sumXY * sumXY) / denom
                blockWeight[k] = (coherence * min(1.0, energy / 90.0)).coerceIn(0.0, 1.0)
            }
        }
        RidgeSignature(
            hp,
            w,
            h,
            blockCos,
            blockSin,
            blockWeight,
            blockCols,
            blockRows
        )
    } finally {
        normalized.recycle()
    }
}

/**
 * The window is clipped at the image edges and its area counts only in-image pixels. For example,
 * the corner (0,0) with radius 5 averages 6×6 = 36 pixels.
 */
private fun localMean(w: Int, h: Int, integral: DoubleArray, cx: Int, cy: Int, radius: Int = 5): Double {
    val x0 = max(0, cx - radius)
    val x1 = min(w, cx + radius + 1)
    val y0 = max(0, cy - radius)
    val y1 = min(h, cy + radius + 1)
    val area = ((x1 - x0) * (y1 - y0)).coerceAtLeast(1)
    // Sums the rectangle with the usual four-corner integral-image identity.
    val total = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1] - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0]
    return total / area
}

private fun bestOrientationSimilarity(a: RidgeSignature, b: RidgeSignature): Double {
    var best = 0.0
    // Tries the 9 grid offsets of b against a. Block pairs whose weaker weight is below 0.08 are
    // skipped. An offset counts only if its total weight exceeds 2.0, so with no such offset the
    // result stays 0.
    for (dy in -1..1) for (dx in -1..1) {
        var total = 0.0
        var weights = 0.0
        for (by in 0 until a.blockRows) {
            val bby = by + dy
            if (bby !in 0 until b.blockRows) continue
            for (bx in 0 until a.blockCols) {
                val bbx = bx + dx
                if (bbx !in 0 until b.blockCols) continue
                val idxA = by * a.blockCols + bx
                val idxB = bby * b.blockCols + bbx
                val weight = min(a.blockWeight[idxA], b.blockWeight[idxB])
                if (weight < 0.08) continue
                // Each vector's length is the block's coherence. Parallel coherent ridges give a
                // dot product near 1 and perpendicular ones near -1, which maps to 1 and 0
                // respectively.
                val dot = a.blockCos[idxA] * b.blockCos[idxB] + a.blockSin[idxA] * b.blockSin[idxB]
                total += ((dot + 1.0) * 0.5).coerceIn(0.0, 1.0) * weight
                weights += weight
            }
        }
        if (weights > 2.0) best = max(best, total / weights)
    }
    return best
}

private fun bestTextureCorrelation(a: RidgeSignature, b: RidgeSignature): Double {
    var best = 0.0
    // Tries 25 offsets, with dx and dy each in -8, -4, 0, 4 and 8.
    for (dy in -8..8 step 4) for (dx in -8..8 step 4) {
        val x0 = max(0, -dx)
        val x1 = min(a.width, b.width - dx)
        val y0 = max(0, -dy)
        val y1 = min(a.height, b.height - dy)
        if (x1 - x0 < a.width * 3 / 4 || y1 - y0 < a.height * 3 / 4) continue
        var sumAB = 0.0
        var sumA2 = 0.0
        var sumB2 = 0.0
        // Computes a cosine similarity of the high-pass values on every second pixel of the
        // overlap. Negative correlations are floored at 0.
        for (y in y0 until y1 step 2) for (x in x0 until x1 step 2) {
            val av = a.hp[y * a.width + x]
            val bv = b.hp[(y + dy) * b.width + x + dx]
            sumAB += av * bv
            sumA2 += av * av
            sumB2 += bv * bv
        }
        val denom = sqrt(sumA2 * sumB2)
        if (denom > 1e-6) best = max(best, (sumAB / denom).coerceIn(-1.0, 1.0).coerceAtLeast(0.0))
    }
    return best
}

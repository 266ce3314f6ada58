/*
 * Decides whether three fingerprint captures agree by scoring every pair two ways: with a
 * SourceAFIS template match and with the structural score from compareFingerprintScans. Each path
 * is decoded, cropped to the finger guide region, trimmed to a 5:7 aspect, scaled to 500×700,
 * converted to histogram-equalized grayscale and turned into a template. Consensus needs every
 * pair to pass both pair floors and the median AFIS score to reach its own bar. Any template that
 * cannot be built ends the check early with zeroed pair results.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.machinezoo.sourceafis.FingerprintImage
import com.machinezoo.sourceafis.FingerprintImageOptions
import com.machinezoo.sourceafis.FingerprintMatcher
import com.machinezoo.sourceafis.FingerprintTemplate
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Every template image is exactly 500×700, an aspect of about 0.714. It is declared to SourceAFIS
 * as 500 dpi, so its scores assume that resolution.
 */
private const val TEMPLATE_WIDTH = 500
private const val TEMPLATE_HEIGHT = 700
private const val TEMPLATE_DPI = 500.0

private const val SOURCE_AFIS_MEDIAN_MIN = 40.0
private const val SOURCE_AFIS_PAIR_MIN = 30.0
private const val STRUCTURAL_PAIR_MIN = 60

fun compareThreeFingerprintMinutiae(paths: List<String>): MinutiaeTripleConsensus {
    // One failure object fills all three pair slots, so callers see identical zeroed pairs.
    if (paths.size != 3) {
        val fail = MinutiaePairMatch(false, 0.0, 0, "Exactly three scans are required.")
        return MinutiaeTripleConsensus(false, fail, fail, fail, "Exactly three scans are required before minutiae comparison.")
    }

    // All three paths are decoded before the null check, so each file is processed even if the
    // first one fails.
    val templates = paths.map(::buildTemplate)
    if (templates.any { it == null }) {
        val fail = MinutiaePairMatch(false, 0.0, 0, "Could not extract a fingerprint minutiae template from one scan.")
        return MinutiaeTripleConsensus(false, fail, fail, fail, "At least one capture did not contain enough usable fingerprint features for template extraction.")
    }

    // This cannot throw, because the check above already returned on any null template.
    val t = templates.requireNoNulls()
    val p12 = comparePair(paths[0], paths[1], t[0], t[1])
    val p13 = comparePair(paths[0], paths[2], t[0], t[2])
    val p23 = comparePair(paths[1], paths[2], t[1], t[2])
    val pairs = listOf(p12, p13, p23)
    // The median of three is the middle sorted score. For example, AFIS 25, 50 and 45 sort to 25,
    // 45, 50, giving a median of 45. The match still fails, because 25 is below the pair floor.
    val median = pairs.map { it.sourceAfisScore }.sorted()[1]
    // This is the same condition comparePair stores as each pair's own match flag.
    val allPairFloor = pairs.all { it.sourceAfisScore >= SOURCE_AFIS_PAIR_MIN && it.structuralScore >= STRUCTURAL_PAIR_MIN }
    val matched = allPairFloor && median >= SOURCE_AFIS_MEDIAN_MIN

    val detail = "1↔2 AFIS ${"%.1f".format(p12.sourceAfisScore)} / structure ${p12.structuralScore}% • 1↔3 AFIS ${"%.1f".format(p13.sourceAfisScore)} / structure ${p13.structuralScore}% • 2↔3 AFIS ${"%.1f".format(p23.sourceAfisScore)} / structure ${p23.structuralScore}%"
    val summary = if (matched) "All three scans form one fingerprint-template consensus. Median AFIS ${"%.1f".format(median)} • $detail"
    else "Three-scan fingerprint-template consensus failed. Need every pair AFIS ≥30, median AFIS ≥40, and structure ≥$STRUCTURAL_PAIR_MIN%. $detail"

    return MinutiaeTripleConsensus(matched, p12, p13, p23, summary)
}

private fun comparePair(pathA: String, pathB: String, templateA: FingerprintTemplate, templateB: FingerprintTemplate): MinutiaePairMatch {
    // Any exception from the matcher counts as score 0, which fails the pair floor.
    val afis = runCatching { FingerprintMatcher(templateA).match(templateB) }.getOrElse { 0.0 }
    // The structural comparison re-reads both files from disk and does not use the templates.
    val structural = compareFingerprintScans(pathA, pathB)
    val matched = afis >= SOURCE_AFIS_PAIR_MIN && structural.score >= STRUCTURAL_PAIR_MIN
    return MinutiaePairMatch(
        matched,
        afis,
        structural.score,
        "AFIS ${"%.1f".format(afis)} • structure ${structural.score}%"
    )
}

private fun buildTemplate(path: String): FingerprintTemplate? {
    val file = File(path)
    // Missing files and files under 10,000 bytes are rejected before any decoding.
    if (!file.exists() || file.length() < 10_000L) return null
    val original = BitmapFactory.decodeFile(path) ?: return null
    val normalized = normalizePad(original)
    // normalizePad may return a new bitmap, so the original is released only when it differs. The
    // normalized bitmap is always released in the finally block.
    if (normalized !== original) original.recycle()

    return try {
        // Convert to luma and equalize its histogram before template extraction.
        val pixels = IntArray(normalized.width * normalized.height)
        normalized.getPixels(pixels, 0, normalized.width, 0, 0, normalized.width, normalized.height)
        val gray = ByteArray(pixels.size)
        val histogram = IntArray(256)
        pixels.indices.forEach { index ->
            val c = pixels[index]
            // Applies BT.601 luma weights to packed ARGB channels. For example, pure red
            // 0xFFFF0000 gives 255 × 0.299 = 76.2, which rounds to 76.
            val y = ((((c shr 16) and 0xff) * 0.299) + (((c shr 8) and 0xff) * 0.587) + ((c and 0xff) * 0.114)).roundToInt().coerceIn(0, 255)
            histogram[y]++
            gray[index] = y.toByte()
        }

        val cdf = IntArray(256)
        var running = 0
        // cdfMin ends up as the pixel count of the darkest gray level that occurs.
        var cdfMin = 0
        for (i in 0..255) {
            running += histogram[i]
            cdf[i] = running
            if (cdfMin == 0 && running > 0) cdfMin = running
        }

        val total = gray.size
        // If every pixel shares one level, the equalization divisor would be zero, so no template
        // is built. The finally block still recycles the bitmap.
        if (total <= cdfMin) return null
        for (i in gray.indices) {
            val old = gray[i].toInt() and 0xff
            // The darkest level maps to 0 and the brightest to 255. For example, with 350,000
            // pixels, cdfMin 1,000 and cdf[old] 175,500, the result is 174,500 / 349,000 × 255 =
            // 127.5, which rounds to 128.
            val enhanced = (((cdf[old] - cdfMin).toDouble() / (total - cdfMin)) * 255.0)
                .roundToInt()
                .coerceIn(0, 255)
            gray[i] = enhanced.toByte()
        }

        val image = FingerprintImage(normalized.width, normalized.height, gray, FingerprintImageOptions().dpi(TEMPLATE_DPI))
        FingerprintTemplate(image)
    } catch (e: Throwable) {
        null
    } finally {
        normalized.recycle()
    }
}

private fun normalizePad(source: Bitmap): Bitmap {
    // The guide factors are scaled by the bitmap size and coerced so the crop is at least 2 pixels
    // each way. If createBitmap throws, the uncropped source is used.
    val left = (source.width * FingerGuideGeometry.LEFT).toInt().coerceIn(0, source.width - 2)
    val right = (source.width * FingerGuideGeometry.RIGHT).toInt().coerceIn(left + 2, source.width)
    val top = (source.height * FingerGuideGeometry.TOP).toInt().coerceIn(0, source.height - 2)
    val bottom = (source.height * FingerGuideGeometry.BOTTOM).toInt().coerceIn(top + 2, source.height)
    val cropped = runCatching { Bitmap.createBitmap(source, left, top, right - left, bottom - top) }.getOrDefault(source)

    val targetAspect = TEMPLATE_WIDTH.toDouble() / TEMPLATE_HEIGHT.toDouble()
    val adjusted = when {
        // A crop wider than 5:7 loses equal strips from each side. For example, 600×700 gives a
        // width of round(700 × 0.714) = 500 and x = 50.
        cropped.width.toDouble() / cropped.height > targetAspect -> {
            val width = max(2, (cropped.height * targetAspect).roundToInt())
            val x = max(0, (cropped.width - width) / 2)
            Bitmap.createBitmap(cropped, x, 0, min(width, cropped.width - x), cropped.height)
        }
        // A crop taller than 5:7 loses equal strips from top and bottom. For example, 500×800
        // gives a height of 700 and y = 50.
        cropped.width.toDouble() / cropped.height < targetAspect -> {
            val height = max(2, (cropped.width / targetAspect).roundToInt())
            val y = max(0, (cropped.height - height) / 2)
            Bitmap.createBitmap(cropped, 0, y, cropped.width, min(height, cropped.height - y))
        }
        else -> cropped
    }

    val scaled = Bitmap.createScaledBitmap(adjusted, TEMPLATE_WIDTH, TEMPLATE_HEIGHT, true)
    // createBitmap and createScaledBitmap can hand back their input. The identity checks keep the
    // returned bitmap and the caller's source from being recycled here.
    if (adjusted !== cropped && adjusted !== source && adjusted !== scaled) adjusted.recycle()
    if (cropped !== source && cropped !== scaled) cropped.recycle()
    return scaled
}

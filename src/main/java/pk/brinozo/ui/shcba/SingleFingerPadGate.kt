/*
 * Judges whether a finger photo shows a fingertip pad inside the on-screen guide. assess
 * downscales the bitmap and builds a skin mask in YCrCb. It cleans the mask with morphology, then
 * measures how much of a pad box and a wider guide box the mask fills. Those two fractions become
 * a pose score, a readiness flag and a user message. assessFile decodes a saved image with
 * subsampling and EXIF rotation, runs assess, and recycles what it decoded. Every native Mat is
 * released in a finally block whatever the outcome.
 */
package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import pk.brinozo.face.OpenCvBootstrap

/**
 * Checks that a single fingerprint pad sits inside the centre guide, using a
 * skin-colour mask in YCrCb space.
 */
class SingleFingerPadGate {
    fun assess(bitmap: Bitmap, expectedHand: String): FingerPadAssessment {
        if (bitmap.width < 120 || bitmap.height < 120) {
            return waiting(expectedHand, "Place the ${expectedHand.uppercase()} index finger inside the guide.")
        }
        // The long side is capped at 480 and small images are never upscaled. For example,
        // 1920x1080 gives a scale of 0.25 and a 480x270 sample, while 200x150 keeps scale 1.0 and
        // reuses the input without copying.
        val scale = min(1.0, 480.0 / max(bitmap.width, bitmap.height))
        // The 120 floor can distort the aspect ratio. For example, 2000x200 scales to 480x48, and
        // the height is then raised to 120.
        val sampleW = max(120, (bitmap.width * scale).toInt())
        val sampleH = max(120, (bitmap.height * scale).toInt())
        val sample = if (sampleW == bitmap.width && sampleH == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, sampleW, sampleH, true)
        }
        val rgba = Mat()
        val rgb = Mat()
        val ycrcb = Mat()
        val mask = Mat()
        val crAboveCbMask = Mat()
        val ycrcbChannels = ArrayList<Mat>()
        val open = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(3.0, 3.0))
        val close = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(7.0, 7.0))
        val tip = tip(PAD_X, PAD_Y)
        return try {
            OpenCvBootstrap.ensureLoaded()
            Utils.bitmapToMat(sample, rgba)
            Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB)
            Imgproc.cvtColor(rgb, ycrcb, Imgproc.COLOR_RGB2YCrCb)
            // Keeps pixels whose Y, Cr and Cb channels fall in 16–255, 108–202 and 52–172
            // respectively.
            Core.inRange(ycrcb, Scalar(16.0, 108.0, 52.0), Scalar(255.0, 202.0, 172.0), mask)
            Core.split(ycrcb, ycrcbChannels)
            // On 8-bit Mats the subtraction saturates at 0, so pixels where Cb exceeds Cr become
            // 0. The threshold then keeps only pixels where Cr exceeds Cb by more than 5.
            Core.subtract(ycrcbChannels[1], ycrcbChannels[2], crAboveCbMask)
            Imgproc.threshold(crAboveCbMask, crAboveCbMask, 5.0, 255.0, Imgproc.THRESH_BINARY)
            Core.bitwise_and(mask, crAboveCbMask, mask)
            // Opening removes specks smaller than the 3x3 ellipse, and closing then fills gaps up
            // to the 7x7 ellipse.
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_OPEN, open)
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, close)

            // Pad box spans x 0.30–0.70 and y 0.35–0.63 of the sample.
            val padCoverage = regionCoverage(sample.width, sample.height, mask, PAD_X - PAD_HALF_WIDTH, PAD_Y - PAD_HALF_HEIGHT, PAD_X + PAD_HALF_WIDTH, PAD_Y + PAD_HALF_HEIGHT)
            val guideCoverage = regionCoverage(sample.width, sample.height, mask, GUIDE_LEFT, GUIDE_TOP, GUIDE_RIGHT, GUIDE_BOTTOM)
            // Worked example: pad 0.5 and guide 0.4 give 30 + 24 + 11.2 = 65. Full coverage would
            // give 106, which is clamped to 98.
            val pose = (30.0 + padCoverage * 48.0 + guideCoverage * 28.0).toInt().coerceIn(0, 98)
            val hand = expectedHand.uppercase()
            // The first failing check wins. For example, pad 0.5 with guide 0.3 lands in the third
            // branch with pose capped at 64. Only the accepted branch lifts pose to at least 74.
            when {
                padCoverage < 0.20 -> FingerPadAssessment(false, pose.coerceAtMost(35), "Place the fingerprint pad inside the centre target.", hand, fingertips = emptyList())
                padCoverage < 0.46 -> FingerPadAssessment(false, pose.coerceAtMost(58), "Move the fingertip into the centre target.", hand, fingertips = listOf(tip))
                guideCoverage < 0.32 -> FingerPadAssessment(false, pose.coerceAtMost(64), "Centre the fingerprint pad inside the guide.", hand, fingertips = listOf(tip))
                else -> FingerPadAssessment(true, pose.coerceAtLeast(74), "Pad aligned — checking fingerprint ridge detail.", hand, fingertips = listOf(tip))
            }
        } catch (_: Throwable) {
            // Any failure yields score 0 but still reports the fixed tip marker.
            waiting(expectedHand, "Place the ${expectedHand.uppercase()} index finger inside the guide.").copy(fingertips = listOf(tip))
        } finally {
            // Each channel release is wrapped separately, so one failure does not skip the rest.
            ycrcbChannels.forEach { runCatching { it.release() } }
            crAboveCbMask.release()
            mask.release()
            ycrcb.release()
            rgb.release()
            rgba.release()
            open.release()
            close.release()
            // Only the scaled copy is recycled, because the caller owns the input bitmap.
            if (sample !== bitmap) sample.recycle()
        }
    }

    fun assessFile(file: File, expectedHand: String): FingerPadAssessment {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the dimensions. If the header is unreadable the sizes stay non-positive,
        // sampleSize falls to 1, and the full decode below returns null.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val largest = max(bounds.outWidth, bounds.outHeight)
        // Sample large images during decode so the full-resolution bitmap is
        // never allocated.
        val sampleSize = when {
            // Example: a 4000 px long side decodes at 1/4, giving about 1000 px.
            largest > 5_000 -> 8
            largest > 2_600 -> 4
            largest > 1_400 -> 2
            else -> 1
        }
        val bitmap = decodeUpright(file, sampleSize)
            ?: return waiting(expectedHand, "The saved finger image could not be checked. Please recapture it.")
        return try { assess(bitmap, expectedHand) } finally { bitmap.recycle() }
    }

    private fun regionCoverage(
        width: Int,
        height: Int,
        mask: Mat,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
    ): Double {
        // The coercions guarantee a region at least 1 px wide and tall. For example, width 120
        // with fractions 0.30–0.70 gives columns 36–84, which is 48 columns.
        val x1 = (width * left).toInt().coerceIn(0, width - 1)
        val x2 = (width * right).toInt().coerceIn(x1 + 1, width)
        val y1 = (height * top).toInt().coerceIn(0, height - 1)
        val y2 = (height * bottom).toInt().coerceIn(y1 + 1, height)
        val roi = mask.submat(y1, y2, x1, x2)
        return try {
            Core.countNonZero(roi).toDouble() / ((x2 - x1).toDouble() * (y2 - y1)).coerceAtLeast(1.0)
        } finally { roi.release() }
    }

    /**
     * Passes the clamped point twice, once for each coordinate pair of FingerTip.
     */
    private fun tip(x: Double, y: Double): FingerTip =
        FingerTip("INDEX", x.toFloat().coerceIn(0f, 1f), y.toFloat().coerceIn(0f, 1f), x.toFloat().coerceIn(0f, 1f), y.toFloat().coerceIn(0f, 1f))

    /**
     * Not ready, score 0 and no fingertips; the hand label is uppercased.
     */
    private fun waiting(hand: String, message: String) = FingerPadAssessment(false, 0, message, hand.uppercase(), 0f, emptyList())

    private fun decodeUpright(file: File, sampleSize: Int = 1): Bitmap? {
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize.coerceAtLeast(1) },
        ) ?: return null
        // If the EXIF read fails, or the orientation is a flip or transpose, the image is treated
        // as needing no rotation.
        val degrees = runCatching {
            when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)
        if (degrees == 0f) return decoded
        // createBitmap may return the same instance, so the original is recycled only when a new
        // bitmap was made.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees) }, true)
            .also { if (it !== decoded) decoded.recycle() }
    }

    companion object {
        /**
         * All positions are fractions of the sample's width or height. The guide box spans x
         * 0.25–0.75 and y 0.30–0.68.
         */
        const val PAD_X = 0.50
        const val PAD_Y = 0.49
        private const val PAD_HALF_WIDTH = 0.20
        private const val PAD_HALF_HEIGHT = 0.14
        const val GUIDE_LEFT = 0.25
        const val GUIDE_TOP = 0.30
        const val GUIDE_RIGHT = 0.75
        const val GUIDE_BOTTOM = 0.68
    }
}

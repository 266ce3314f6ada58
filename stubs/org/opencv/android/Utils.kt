// Stand-in for OpenCV's Android helper org.opencv.android.Utils (not in the desktop OpenCV package):
// Bitmap <-> Mat through the Bitmap's ARGB pixels; Mats are RGBA as on Android.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    /** Fills [mat] with the bitmap as CV_8UC4 RGBA. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val bytes = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val p = pixels[i]
            bytes[i * 4] = (p shr 16).toByte()
            bytes[i * 4 + 1] = (p shr 8).toByte()
            bytes[i * 4 + 2] = p.toByte()
            bytes[i * 4 + 3] = (p ushr 24).toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's size into it. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        require(mat.cols() == bitmap.width && mat.rows() == bitmap.height) { "Mat size does not match the bitmap" }
        val rgba = Mat()
        try {
            when (mat.channels()) {
                1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
                3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
                4 -> mat.copyTo(rgba)
                else -> throw IllegalArgumentException("Unsupported Mat with ${mat.channels()} channels")
            }
            val bytes = ByteArray(rgba.cols() * rgba.rows() * 4)
            rgba.get(0, 0, bytes)
            val pixels = IntArray(bytes.size / 4) { i ->
                ((bytes[i * 4 + 3].toInt() and 0xFF) shl 24) or
                    ((bytes[i * 4].toInt() and 0xFF) shl 16) or
                    ((bytes[i * 4 + 1].toInt() and 0xFF) shl 8) or
                    (bytes[i * 4 + 2].toInt() and 0xFF)
            }
            bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        } finally {
            rgba.release()
        }
    }
}

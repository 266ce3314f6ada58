// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, Android-only, not served here):
// holds the upright picture as a Bitmap for the other ML Kit stand-ins in stubs/.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image

class InputImage private constructor(
    /** The picture turned upright by the rotation given at creation. */
    internal val bitmap: Bitmap
) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(upright(bitmap, rotationDegrees))

        /** A YUV_420_888 camera image; its luma plane becomes a gray bitmap. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val width = image.width
            val height = image.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val luma = buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
                    pixels[y * width + x] = (0xFF shl 24) or (luma shl 16) or (luma shl 8) or luma
                }
            }
            val gray = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            return InputImage(upright(gray, rotationDegrees))
        }

        private fun upright(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
            if (rotationDegrees % 360 == 0) return bitmap
            val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }
}

package pk.brinozo.ui.shcba

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import androidx.camera.core.ImageProxy

/**
 * The frame or still as an upright bitmap (turned by its rotation degrees); null for a format
 * CameraX cannot convert. The proxy stays open: closing it is the caller's job.
 */
internal fun imageProxyBitmapUpright(image: ImageProxy): Bitmap? {
    if (image.format != ImageFormat.JPEG && image.format != ImageFormat.YUV_420_888 && image.format != PixelFormat.RGBA_8888) {
        return null
    }
    val bitmap = image.toBitmap()
    val rotation = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
    if (rotation == 0) return bitmap
    val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
    if (upright !== bitmap) bitmap.recycle()
    return upright
}

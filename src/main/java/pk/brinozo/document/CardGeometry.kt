/*
 * Finds the most card-like rectangle in a grayscale frame and can warp it to a flat 1270x800
 * image. detectGray blurs the frame, finds edges, closes gaps and extracts contours. It filters
 * each contour by area, aspect, fill and position, scores the ones that pass and keeps the best.
 * detectBitmap and rectify turn a Bitmap into RGBA and then gray before calling detectGray.
 * rectify also requires a score of at least 55, orders the corners and warps the colour image.
 * Each Mat made inside a method is released in a finally block, but grayMat hands its Mat to the
 * caller, who must release it.
 */
package pk.brinozo.document

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Size
import org.opencv.geometry.Geometry
import org.opencv.imgproc.Imgproc
import pk.brinozo.face.OpenCvBootstrap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object CardGeometry {
    /**
     * Long-to-short edge ratio that gets the full aspect score; the score drops linearly to zero
     * 0.48 away from it.
     */
    internal const val TARGET_ASPECT = 1.586f

    fun detectGray(gray: Mat): CardGeometryResult? {
        // Frames smaller than 80 px on either side return null before any OpenCV work.
        if (gray.empty() || gray.cols() < 80 || gray.rows() < 80) return null
        OpenCvBootstrap.ensureLoaded()

        val blurred = Mat()
        val edges = Mat()
        val hierarchy = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0))
        val contours = mutableListOf<MatOfPoint>()
        try {
            Imgproc.GaussianBlur(gray, blurred, Size(5.0, 5.0), 0.0)
            Imgproc.Canny(blurred, edges, 55.0, 150.0)
            // A 5x5 closing joins broken edge segments so that card borders form closed contours.
            Imgproc.morphologyEx(edges, edges, Imgproc.MORPH_CLOSE, kernel)
            // RETR_LIST returns every contour, inner and outer alike. CHAIN_APPROX_SIMPLE keeps
            // only segment endpoints, and the dropped points are collinear, so polygonArea still
            // gets the full area.
            Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

            val frameArea = gray.cols().toDouble() * gray.rows().toDouble()
            var best: CardGeometryResult? = null

            for (contour in contours) {
                val points = contour.toArray()
                if (points.size < 4) continue
                val area = polygonArea(points)
                // The contour must cover 8–90% of the frame; for 640x480 (307200 px²) that means
                // between 24576 and 276480 px².
                if (area < frameArea * 0.08) continue
                if (area > frameArea * 0.90) continue

                val contour2f = MatOfPoint2f(*points)
                val rect: RotatedRect = try {
                    Geometry.minAreaRect(contour2f)
                } finally {
                    contour2f.release()
                }

                val rectW = rect.size.width
                val rectH = rect.size.height
                if (rectW < 1.0 || rectH < 1.0) continue
                // Taking long over short makes the aspect test the same for portrait and landscape
                // cards.
                val longEdge = max(rectW, rectH)
                val shortEdge = min(rectW, rectH)
                if (shortEdge <= 0.0) continue
                val aspect = (longEdge / shortEdge).toFloat()
                if (aspect !in 1.28f..1.95f) continue

                val rectArea = rectW * rectH
                if (rectArea <= 1.0) continue
                // How much of the fitted rectangle the contour actually fills
                val rectangularity = (area / rectArea).toFloat().coerceIn(0f, 1f)
                // Outlines that fill less than half of their fitted rectangle, such as triangles
                // or ragged shapes, are rejected.
                if (rectangularity < 0.50f) continue

                val cornerPoints = Array(4) { Point() }
                // These rotated-rectangle corners become the result corners, which rectify later
                // warps from.
                rect.points(cornerPoints)
                val cornerMat = MatOfPoint(*cornerPoints)
                val bounds = try {
                    Geometry.boundingRect(cornerMat)
                } finally {
                    cornerMat.release()
                }
                // Size and centre come from the axis-aligned bounds of the rotated corners, so a
                // tilted card reports a larger width and height than its own edges.
                val widthRatio = bounds.width.toFloat() / gray.cols().toFloat()
                val heightRatio = bounds.height.toFloat() / gray.rows().toFloat()
                val centerX = (bounds.x + bounds.width / 2f) / gray.cols().toFloat()
                val centerY = (bounds.y + bounds.height / 2f) / gray.rows().toFloat()
                // Uses the fitted rectangle's area, not the contour area tested above.
                val areaRatio = (rectArea / frameArea).toFloat().coerceIn(0f, 1f)

                if (centerX !in 0.18f..0.82f || centerY !in 0.16f..0.84f) continue
                if (areaRatio < 0.09f) continue

                // Weighted score: rectangularity, closeness to ID-card aspect, size and centering
                val aspectScore = (1f - abs(aspect - TARGET_ASPECT) / 0.48f).coerceIn(0f, 1f)
                val areaScore = ((areaRatio - 0.09f) / 0.4f).coerceIn(0f, 1f)
                val centerScore = (1f - ((abs(centerX - 0.5f) + abs(centerY - 0.5f)) / 0.58f)).coerceIn(0f, 1f)
                val score = ((rectangularity * 35f) + (aspectScore * 30f) + (areaScore * 20f) + (centerScore * 15f))
                    .toInt()
                    .coerceIn(0, 100)

                val candidate = CardGeometryResult(
                    score = score,
                    centerX = centerX,
                    centerY = centerY,
                    widthRatio = widthRatio,
                    heightRatio = heightRatio,
                    aspectRatio = aspect,
                    rectangularity = rectangularity,
                    corners = cornerPoints.toList(),
                )
                // Strict greater-than means that on a tie the first contour found is kept.
                if (best == null || candidate.score > best.score) {
                    best = candidate
                }
            }
            // Null when no contour passed every filter.
            return best
        } finally {
            for (contour in contours) contour.release()
            kernel.release()
            hierarchy.release()
            edges.release()
            blurred.release()
        }
    }

    fun detectBitmap(bitmap: Bitmap): CardGeometryResult? {
        OpenCvBootstrap.ensureLoaded()
        val rgba = Mat()
        val gray = Mat()
        try {
            Utils.bitmapToMat(bitmap, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            return detectGray(gray)
        } finally {
            gray.release()
            rgba.release()
        }
    }

    fun rectify(bitmap: Bitmap): Bitmap? {
        OpenCvBootstrap.ensureLoaded()
        val rgba = Mat()
        val gray = Mat()
        val warped = Mat()
        val transform = Mat()
        try {
            Utils.bitmapToMat(bitmap, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            // A missing or weak detection yields null rather than a distorted warp.
            val result = detectGray(gray) ?: return null
            if (result.score < 55) return null

            // The order here must match dst's order; null when corners collide.
            val corners = orderCorners(result.corners) ?: return null
            val src = MatOfPoint2f(*corners.toTypedArray())
            // Target corners span 0..1269 by 0..799, so the output is 1270x800, a ratio of 1.5875,
            // close to TARGET_ASPECT.
            val dst = MatOfPoint2f(
                Point(0.0, 0.0),
                Point(1269.0, 0.0),
                Point(1269.0, 799.0),
                Point(0.0, 799.0),
            )
            return try {
                val matrix = Geometry.getPerspectiveTransform(src, dst, 0)
                // The matrix is copied into transform and freed at once; transform is released by
                // the outer finally.
                matrix.copyTo(transform)
                matrix.release()
                // The warp uses the RGBA Mat, not the gray one, so the output keeps its colour.
                Imgproc.warpPerspective(rgba, warped, transform, Size(1270.0, 800.0), Imgproc.INTER_CUBIC)
                // The bitmap size must equal the warp size for matToBitmap to accept it.
                Bitmap.createBitmap(1270, 800, Bitmap.Config.ARGB_8888).also { out ->
                    Utils.matToBitmap(warped, out)
                }
            } finally {
                src.release()
                dst.release()
            }
        } finally {
            warped.release()
            transform.release()
            gray.release()
            rgba.release()
        }
    }

    // Shoelace formula
    private fun polygonArea(points: Array<Point>): Double {
        if (points.size < 3) return 0.0
        var sum = 0.0
        for (i in points.indices) {
            val current = points[i]
            val next = points[(i + 1) % points.size]
            sum += current.x * next.y
            sum -= next.x * current.y
        }
        // abs makes the result the same for either winding; for the square (0,0),(2,0),(2,2),(0,2)
        // the sum is 8 and the area is 4.
        return abs(sum) * 0.5
    }

    // Orders corners as top-left, top-right, bottom-right, bottom-left; null if any coincide
    private fun orderCorners(points: List<Point>): List<Point>? {
        if (points.size < 4) return null
        // The smallest x+y is top-left and the largest is bottom-right; the smallest y−x is
        // top-right and the largest is bottom-left. At about 45° ties can pick one point twice.
        val topLeft = points.minByOrNull { it.x + it.y } ?: return null
        val bottomRight = points.maxByOrNull { it.x + it.y } ?: return null
        val topRight = points.minByOrNull { it.y - it.x } ?: return null
        val bottomLeft = points.maxByOrNull { it.y - it.x } ?: return null
        val ordered = listOf(topLeft, topRight, bottomRight, bottomLeft)
        // Truncation to Int means corners within the same pixel count as coinciding, so the list
        // is rejected.
        val uniqueCount = ordered.map { "${it.x.toInt()}:${it.y.toInt()}" }.toSet().size
        return if (uniqueCount == 4) ordered else null
    }

    fun grayMat(width: Int, height: Int, bytes: ByteArray): Mat {
        OpenCvBootstrap.ensureLoaded()
        // Rows are height and columns are width; bytes are copied row-major from the origin, so
        // width*height bytes are expected.
        val mat = Mat(height, width, CvType.CV_8UC1)
        mat.put(0, 0, bytes)
        return mat
    }
}

// Stand-in for OpenCV 5's org.opencv.geometry.Geometry, which OpenCV 4.9 (org.openpnp:opencv) lacks:
// the members the app calls, handed on to the same functions in 4.9's Imgproc and Calib3d.
package org.opencv.geometry

import org.opencv.calib3d.Calib3d
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Rect
import org.opencv.core.RotatedRect
import org.opencv.imgproc.Imgproc

object Geometry {
    @JvmStatic
    fun minAreaRect(points: MatOfPoint2f): RotatedRect = Imgproc.minAreaRect(points)

    @JvmStatic
    fun boundingRect(array: Mat): Rect = Imgproc.boundingRect(array)

    @JvmStatic
    fun getPerspectiveTransform(src: Mat, dst: Mat, solveMethod: Int): Mat =
        Imgproc.getPerspectiveTransform(src, dst, solveMethod)

    @JvmStatic
    fun estimateAffinePartial2D(from: Mat, to: Mat): Mat = Calib3d.estimateAffinePartial2D(from, to)
}

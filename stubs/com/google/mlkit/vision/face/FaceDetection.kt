// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, Android-only, not served here):
// OpenCV Haar cascades from Debian's opencv-data (faces, eyes, smiles) through org.openpnp:opencv,
// on a background thread, answered as a gms Task. Landmarks, head angles and probabilities are
// derived plainly from those detections.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.max
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "face-detector").apply { isDaemon = true } }

    fun process(image: InputImage): Task<List<Face>> = Tasks.call(executor) {
        val rgba = Mat()
        val gray = Mat()
        try {
            Utils.bitmapToMat(image.bitmap, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            Imgproc.equalizeHist(gray, gray)
            detect(gray)
        } finally {
            rgba.release()
            gray.release()
        }
    }

    override fun close() {
        executor.shutdown()
    }

    private fun detect(gray: Mat): List<Face> {
        val minSide = max(24.0, options.minFaceSize * gray.cols().toDouble())
        val scale = if (options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) 1.05 else 1.1
        return find(Cascades.face, gray, scale, 5, Size(minSide, minSide)).map { box -> describe(gray, box) }
    }

    private fun describe(gray: Mat, box: org.opencv.core.Rect): Face {
        val x = box.x.toFloat()
        val y = box.y.toFloat()
        val w = box.width.toFloat()
        val h = box.height.toFloat()
        // Eyes are looked for in the upper part of the face, a smile in the lower part. The eye on
        // the image's right is the person's left eye.
        val upper = gray.submat(box.y, box.y + (box.height * 0.55).toInt(), box.x, box.x + box.width)
        val eyes = find(Cascades.eye, upper, 1.1, 3, Size(w * 0.12, w * 0.12))
        upper.release()
        fun eyeIn(rightHalf: Boolean) = eyes
            .filter { (it.x + it.width / 2f > w / 2f) == rightHalf }
            .maxByOrNull { it.area() }
            ?.let { PointF(x + it.x + it.width / 2f, y + it.y + it.height / 2f) }
        val leftEye = eyeIn(rightHalf = true)
        val rightEye = eyeIn(rightHalf = false)
        val lowerTop = box.y + (box.height * 0.55).toInt()
        val lower = gray.submat(lowerTop, box.y + box.height, box.x, box.x + box.width)
        val smile = find(Cascades.smile, lower, 1.1, 20, Size(w * 0.25, w * 0.125)).maxByOrNull { it.area() }
            ?.let { RectF(x + it.x, lowerTop + it.y.toFloat(), it.width.toFloat(), it.height.toFloat()) }
        lower.release()

        // Roll from the line through both eyes; yaw from how far the eyes' midpoint sits off the
        // box centre (a turned head moves its features towards the side it turns to).
        val bothEyes = leftEye != null && rightEye != null
        val roll = if (bothEyes) Math.toDegrees(atan2((leftEye.y - rightEye.y).toDouble(), (leftEye.x - rightEye.x).toDouble())) else 0.0
        val yaw = if (bothEyes) {
            val offset = ((leftEye.x + rightEye.x) / 2f - (x + w / 2f)) / (w / 2f)
            Math.toDegrees(asin(offset.coerceIn(-1f, 1f).toDouble()))
        } else 0.0

        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        val landmarks = if (options.landmarkMode != FaceDetectorOptions.LANDMARK_MODE_ALL) emptyMap() else {
            // Where a part was not found, its usual place in a frontal face box stands in.
            val left = leftEye ?: PointF(x + w * 0.68f, y + h * 0.38f)
            val right = rightEye ?: PointF(x + w * 0.32f, y + h * 0.38f)
            val midX = (left.x + right.x) / 2f
            val mouthY = smile?.let { it.top + it.height / 2f } ?: (y + h * 0.8f)
            mapOf(
                FaceLandmark.LEFT_EYE to left,
                FaceLandmark.RIGHT_EYE to right,
                FaceLandmark.NOSE_BASE to PointF(midX, y + h * 0.64f),
                FaceLandmark.MOUTH_LEFT to PointF(smile?.let { it.left + it.width } ?: (midX + w * 0.17f), mouthY),
                FaceLandmark.MOUTH_RIGHT to PointF(smile?.left ?: (midX - w * 0.17f), mouthY)
            )
        }
        return Face(
            boundingBox = Rect(box.x, box.y, box.x + box.width, box.y + box.height),
            headEulerAngleY = yaw.toFloat(),
            headEulerAngleZ = roll.toFloat(),
            // An eye the eye cascade finds counts as open; a smile the smile cascade finds as a smile.
            leftEyeOpenProbability = if (classify) (if (leftEye != null) 1f else 0f) else null,
            rightEyeOpenProbability = if (classify) (if (rightEye != null) 1f else 0f) else null,
            smilingProbability = if (classify) (if (smile != null) 1f else 0f) else null,
            landmarks = landmarks
        )
    }

    private class RectF(val left: Float, val top: Float, val width: Float, val height: Float)

    private fun find(cascade: CascadeClassifier, gray: Mat, scale: Double, neighbours: Int, minSize: Size): List<org.opencv.core.Rect> {
        val found = MatOfRect()
        return try {
            cascade.detectMultiScale(gray, found, scale, neighbours, 0, minSize, Size())
            found.toList()
        } finally {
            found.release()
        }
    }

    private companion object {
        init {
            // The same native library the app loads (face/OpenCvBootstrap).
            System.loadLibrary("opencv_java5")
        }
    }

    private object Cascades {
        val face = load("haarcascade_frontalface_alt2.xml")
        val eye = load("haarcascade_eye.xml")
        val smile = load("haarcascade_smile.xml")

        private fun load(name: String): CascadeClassifier {
            val path = "/usr/share/opencv4/haarcascades/$name"
            return CascadeClassifier(path).also {
                check(!it.empty()) { "Could not load $path (install opencv-data)" }
            }
        }
    }
}

/*
 * Compares the face in an ID portrait bitmap with the face in a live selfie file, and reports a
 * cosine similarity score measured against a fixed threshold. Each image is enlarged if its
 * shorter side is under 320 pixels. ML Kit then finds the largest face and its five landmarks, and
 * an affine warp maps them onto a 112x112 template. The OpenCV SFace recognizer, loaded from a
 * model file copied out of assets, extracts a feature vector from each aligned face and matches
 * the two vectors. Calling close releases the shared ML Kit detector.
 */
package pk.brinozo.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlinx.coroutines.tasks.await
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.geometry.Geometry
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceRecognizerSF
import pk.brinozo.model.FaceMatchResult
import java.io.File
import java.io.FileOutputStream

class SFaceMatcher(private val context: Context) {

    /**
     * A single detector serves both alignFace calls. Landmark mode ALL is required because
     * alignment needs five landmarks.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .build()
    )

    suspend fun compare(idPortrait: Bitmap, liveSelfiePath: String): FaceMatchResult {
        // The native library must be loaded before any Mat or recognizer below is created.
        OpenCvBootstrap.ensureLoaded()
        val liveBitmap = BitmapFactory.decodeFile(liveSelfiePath)
            ?: throw IllegalArgumentException("Could not decode live selfie")

        val idAligned = alignFace(scaleUpIfSmall(idPortrait))
        // If the live alignment fails, the already built ID Mat is released before rethrowing,
        // because the finally block below only covers later steps.
        val liveAligned = try { alignFace(scaleUpIfSmall(liveBitmap)) } catch (e: Throwable) { idAligned.release(); throw e }

        // The model path comes from ensureModelFile, which may copy the asset during this call.
        // The empty second argument is the config path.
        val recognizer = FaceRecognizerSF.create(ensureModelFile(), "")
        val idFeature = Mat()
        val liveFeature = Mat()
        try {
            recognizer.feature(idAligned, idFeature)
            recognizer.feature(liveAligned, liveFeature)
            // Higher scores mean more similar faces. For example, a score of 0.40 passes the 0.363
            // threshold and 0.30 does not.
            val score = recognizer.match(idFeature, liveFeature, FaceRecognizerSF.FR_COSINE)
            val threshold = 0.363
            return FaceMatchResult(
                score,
                threshold,
                score >= threshold
            )
        } finally {
            // These run on both the success and the exception paths. The result holds only the
            // score, the threshold and a flag, so no Mat escapes.
            idAligned.release()
            liveAligned.release()
            idFeature.release()
            liveFeature.release()
        }
    }

    // Detects the largest face and warps it onto the 112x112 template expected by SFace.
    private suspend fun alignFace(bitmap: Bitmap): Mat {
        val image = InputImage.fromBitmap(bitmap, 0)
        val faces = detector.process(image).await()
        // Picks the face with the largest bounding box area. For example, a 200x250 box (50000)
        // beats a 300x100 box (30000).
        val face = faces.maxByOrNull {
            it.boundingBox.width() * it.boundingBox.height()
        } ?: throw IllegalStateException("No face detected for face matching")

        // These must stay in the same order as canonical112(), since the transform pairs points by
        // index. The subject's right eye and mouth corner sit on the image's left.
        val srcPoints = landmarkPoints(face)
        val dstPoints = canonical112()

        val src = MatOfPoint2f(*srcPoints.toTypedArray())
        val dst = MatOfPoint2f(*dstPoints.toTypedArray())
        val rgba = Mat()
        val bgr = Mat()
        var transform: Mat? = null
        // The finally block releases the working Mats on the error paths too.
        try {
            // Fits a rotation, uniform scale and translation to the five point pairs. An empty
            // result means the fit failed.
            transform = Geometry.estimateAffinePartial2D(src, dst)
            if (transform.empty()) throw IllegalStateException("Could not align detected face")

            val aligned = Mat()
            // bitmapToMat yields four-channel RGBA, which is converted to three-channel BGR before
            // warping.
            Utils.bitmapToMat(bitmap, rgba)
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR)
            // The output is always 112x112, whatever the input size. The caller owns the returned
            // Mat and must release it.
            Imgproc.warpAffine(bgr, aligned, transform, Size(112.0, 112.0), Imgproc.INTER_LINEAR)
            return aligned
        } finally {
            rgba.release()
            bgr.release()
            transform?.release()
            src.release()
            dst.release()
        }
    }

    private fun landmarkPoint(face: Face, type: Int): Point {
        // If any of the five landmarks is missing, alignment aborts instead of estimating the
        // point.
        val p = face.getLandmark(type)?.position
            ?: throw IllegalStateException("Required facial landmark missing")
        return Point(p.x.toDouble(), p.y.toDouble())
    }

    private fun landmarkPoints(face: Face): List<Point> = listOf(
        landmarkPoint(face, FaceLandmark.RIGHT_EYE),
        landmarkPoint(face, FaceLandmark.LEFT_EYE),
        landmarkPoint(face, FaceLandmark.NOSE_BASE),
        landmarkPoint(face, FaceLandmark.MOUTH_RIGHT),
        landmarkPoint(face, FaceLandmark.MOUTH_LEFT)
    )

    /**
     * compare relies on this detector, so it should not run after close.
     */
    fun close() = detector.close()

    // Reference positions of eyes, nose and mouth corners in a 112x112 aligned face.
    private fun canonical112(): List<Point> = listOf(
        Point(38.2946, 51.6963),
        Point(73.5318, 51.5014),
        Point(56.0252, 71.7366),
        Point(41.5493, 92.3655),
        Point(70.7299, 92.2041)
    )

    private fun scaleUpIfSmall(bitmap: Bitmap): Bitmap {
        val shortest = minOf(bitmap.width, bitmap.height)
        if (shortest >= 320) return bitmap
        // Scales the shorter side up to 320 and keeps the aspect ratio. For example, 160x240
        // scales by 2.0 to 320x480.
        val scale = 320f / maxOf(1, shortest)
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt(),
            (bitmap.height * scale).toInt(),
            true
        )
    }

    // Copies the bundled model out of the assets unless a complete copy already exists.
    private fun ensureModelFile(): String {
        val dir = File(context.filesDir, "models").apply { mkdirs() }
        val out = File(dir, "face_recognition_sface_2021dec.onnx")
        // A missing file, or one under 1,000,000 bytes such as a partly written copy, is
        // overwritten from assets. A larger file is reused without checking its contents.
        if (!out.exists() || out.length() < 1_000_000) {
            context.assets.open("models/face_recognition_sface_2021dec.onnx").use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
        }
        return out.absolutePath
    }
}

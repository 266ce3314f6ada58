/*
 * Runs text recognition, face detection and barcode scanning in parallel on one bitmap. It feeds
 * their combined outcome to DocumentSideRules and passes the assessment to a callback. The
 * classifier takes ownership of every bitmap passed in and recycles it once all three tasks
 * finish, or at once if already closed. After close, pending results are dropped and the callback
 * is not invoked.
 */
package pk.brinozo.document

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

class LiveDocumentSideClassifier : Closeable {
    private val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val faceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.035f)
            .build()
    )
    private val barcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_PDF417,
                Barcode.FORMAT_DATA_MATRIX
            )
            .build()
    )
    private val closed = AtomicBoolean(false)

    fun classify(bitmap: Bitmap, callback: (DocumentSideAssessment) -> Unit) {
        // When closed, the callback is never called, so callers cannot rely on one reply per
        // frame.
        if (closed.get()) {
            if (!bitmap.isRecycled) bitmap.recycle()
            return
        }
        // Rotation 0 means the bitmap must already be upright.
        val inputImage = InputImage.fromBitmap(bitmap, 0)
        val textTask = textRecognizer.process(inputImage)
        val faceTask = faceDetector.process(inputImage)
        val barcodeTask = barcodeScanner.process(inputImage)

        // whenAllComplete also waits through failures, so a failed detector contributes empty
        // evidence instead of stopping the result.
        Tasks.whenAllComplete(textTask, faceTask, barcodeTask).addOnCompleteListener {
            try {
                if (closed.get()) return@addOnCompleteListener
                val text = if (textTask.isSuccessful) textTask.result?.text.orEmpty() else ""
                val hasFace = faceTask.isSuccessful && faceTask.result?.isNotEmpty() == true
                val hasBarcode = barcodeTask.isSuccessful && barcodeTask.result?.isNotEmpty() == true
                // Only Latin-script recognition runs here, so urduText keeps its default.
                callback(
                    DocumentSideRules.classify(
                        latinText = text,
                        portraitDetected = hasFace,
                        qrDetected = hasBarcode
                    )
                )
            } finally {
                // The bitmap is recycled in finally, so it is released even if the callback throws
                // or the result is dropped after close.
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    override fun close() {
        // compareAndSet lets only the first call close the clients. An exception from any single
        // close is swallowed so the others still run.
        if (!closed.compareAndSet(false, true)) return
        runCatching { textRecognizer.close() }
        runCatching { faceDetector.close() }
        runCatching { barcodeScanner.close() }
    }
}

/*
 * Runs Tesseract OCR with the Urdu model on bitmaps and returns normalized text with a mean
 * confidence score. The first recognize builds the shared TessBaseAPI lazily, copying
 * urd.traineddata from assets into app storage when needed. An initialization failure is cached in
 * initFailure, so later calls report the OCR as unavailable without trying again. A Mutex
 * serializes recognition and close, because all of them use the same native engine.
 */
package pk.brinozo.document

import android.content.Context
import android.graphics.Bitmap
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class UrduOcrEngine(private val context: Context) : Closeable {
    /**
     * Lazily created engine, read and written only while the mutex is held on the recognize and
     * close paths.
     */
    private var api: TessBaseAPI? = null
    /**
     * Once set, ensureApi returns null on every later call, so setup is tried at most once per
     * successful failure.
     */
    private var initFailure: String? = null
    private val mutex = Mutex()

    suspend fun recognize(bitmap: Bitmap): Result = withContext(Dispatchers.Default) {
        mutex.withLock {
            // available=false marks a setup failure, while a failure during recognition returns
            // available=true with an error.
            val engine = ensureApi() ?: return@withContext Result(
                text = "",
                confidence = 0,
                available = false,
                error = initFailure ?: "Urdu OCR unavailable"
            )
            runCatching {
                // Clears the image and results left from the previous call before the new bitmap
                // is set.
                engine.clear()
                engine.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT)
                engine.setImage(bitmap)
                val rawText = engine.utF8Text.orEmpty()
                // Clamped so confidence always falls in 0..100.
                val rawConfidence = engine.meanConfidence().coerceIn(0, 100)
                // On low mean confidence keep only the confidently recognized words
                val text = if (rawConfidence >= 35) rawText
                else runCatching { engine.getConfidentText(35, 2) }.getOrElse { rawText }!!
                Result(
                    text = CnicParser.normalizeOcrText(text),
                    confidence = rawConfidence,
                    available = true
                )
            }.getOrElse { error ->
                Result("", 0, available = true, error = error.message ?: "Urdu OCR failed")
            }
        }
    }

    private fun ensureApi(): TessBaseAPI? {
        api?.let { return it }
        if (initFailure != null) return null
        return try {
            val dataRoot = File(context.filesDir, "tesseract")
            val tessdataDir = File(dataRoot, "tessdata")
            val model = File(tessdataDir, "urd.traineddata")
            tessdataDir.mkdirs()
            // A missing model, or one under 1,000,000 bytes such as a partly written copy, is
            // copied again from assets.
            if (!model.exists() || model.length() < 1_000_000L) {
                context.assets.open("tessdata/urd.traineddata").use { input ->
                    model.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // If this check throws, the catch below stores the message in initFailure.
            check(model.exists() && model.length() >= 1_000_000L) {
                "Urdu traineddata is missing or incomplete"
            }
            TessBaseAPI().also { engine ->
                if (!engine.init(dataRoot.absolutePath, "urd", TessBaseAPI.OEM_LSTM_ONLY)) {
                    // Frees the native engine that failed to initialize before the failure is
                    // cached.
                    engine.recycle()
                    initFailure = "Tesseract could not initialize the Urdu language model"
                    return null
                }
                engine.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT)
                api = engine
            }
        } catch (error: Exception) {
            initFailure = error.message ?: "Could not initialize Urdu OCR"
            null
        }
    }

    // The engine is recycled under the mutex, once a recognition in flight has finished.
    override fun close() {
        // Recycling runs on a new coroutine, so close returns before the engine is released.
        // Because api is reset to null and initFailure is left alone, a later recognize would
        // build a new engine.
        CoroutineScope(Dispatchers.Default).launch {
            mutex.withLock {
                api?.recycle()
                api = null
            }
        }
    }

    data class Result(
        val text: String,
        val confidence: Int,
        val available: Boolean,
        val error: String? = null
    )
}

// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition, Android-only, not served here):
// Latin text read by the system Tesseract (Debian tesseract-ocr, tesseract-ocr-eng) through the
// TessBaseAPI stand-in, on a background thread, answered as a gms Task.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer(options.language)
}

class Text(val text: String)

class TextRecognizer internal constructor(private val language: String) : Closeable {
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "text-recognizer").apply { isDaemon = true } }
    private var api: TessBaseAPI? = null

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val engine = api ?: TessBaseAPI().also { engine ->
            if (!engine.init(dataRoot(), language, TessBaseAPI.OEM_LSTM_ONLY)) {
                engine.recycle()
                throw IllegalStateException("Tesseract could not load the '$language' language data")
            }
            // Fully automatic page layout, as ML Kit finds text blocks anywhere in the picture.
            engine.setPageSegMode(PSM_AUTO)
            api = engine
        }
        engine.clear()
        engine.setImage(image.bitmap)
        Text(engine.utF8Text.orEmpty().trim())
    }

    override fun close() {
        executor.execute {
            api?.recycle()
            api = null
        }
        executor.shutdown()
    }

    private companion object {
        const val PSM_AUTO = 3
    }

    // Debian installs the language data under /usr/share/tesseract-ocr/<version>/tessdata.
    private fun dataRoot(): String = File("/usr/share/tesseract-ocr").listFiles().orEmpty()
        .firstOrNull { File(it, "tessdata/$language.traineddata").isFile }?.absolutePath
        ?: throw IllegalStateException("No $language.traineddata under /usr/share/tesseract-ocr (install tesseract-ocr-$language)")
}

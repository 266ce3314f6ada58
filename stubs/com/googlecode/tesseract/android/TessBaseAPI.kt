// Stand-in for Tesseract4Android's TessBaseAPI (Android-only, not served here): the members the app calls,
// handed on to the system Tesseract library (Debian tesseract-ocr) through tess4j's TessAPI.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.TessAPI

class TessBaseAPI {
    private val tess: TessAPI = TessAPI.INSTANCE
    private var handle: ITessAPI.TessBaseAPI? = tess.TessBaseAPICreate()

    /** [datapath] is the folder that holds tessdata/, as on Android. */
    fun init(datapath: String, language: String, ocrEngineMode: Int): Boolean {
        val tessdata = File(datapath, "tessdata")
        require(tessdata.isDirectory) { "Data path must contain subfolder tessdata!" }
        return tess.TessBaseAPIInit2(api(), tessdata.absolutePath + File.separator, language, ocrEngineMode) == 0
    }

    fun setPageSegMode(mode: Int) = tess.TessBaseAPISetPageSegMode(api(), mode)

    fun clear() = tess.TessBaseAPIClear(api())

    fun setImage(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val rgb = ByteBuffer.allocateDirect(pixels.size * 3)
        for (p in pixels) {
            rgb.put((p shr 16).toByte()).put((p shr 8).toByte()).put(p.toByte())
        }
        rgb.flip()
        tess.TessBaseAPISetImage(api(), rgb, width, height, 3, width * 3)
    }

    /** Recognizes the image set last and returns its text. */
    val utF8Text: String?
        get() {
            val pointer = tess.TessBaseAPIGetUTF8Text(api()) ?: return null
            return try {
                pointer.getString(0, "UTF-8")
            } finally {
                tess.TessDeleteText(pointer)
            }
        }

    fun meanConfidence(): Int = tess.TessBaseAPIMeanTextConf(api())

    /** The text of the elements at [level] (a PageIteratorLevel) recognized with at least [minConfidence]. */
    fun getConfidentText(minConfidence: Int, level: Int): String? {
        var iterator = tess.TessBaseAPIGetIterator(api())
        if (iterator == null) {
            if (tess.TessBaseAPIRecognize(api(), null) != 0) return null
            iterator = tess.TessBaseAPIGetIterator(api()) ?: return null
        }
        val pages = tess.TessResultIteratorGetPageIterator(iterator)
        val parts = mutableListOf<String>()
        try {
            do {
                val pointer = tess.TessResultIteratorGetUTF8Text(iterator, level) ?: continue
                val text = try {
                    pointer.getString(0, "UTF-8").trim()
                } finally {
                    tess.TessDeleteText(pointer)
                }
                if (text.isNotEmpty() && tess.TessResultIteratorConfidence(iterator, level) >= minConfidence) {
                    parts += text
                }
            } while (tess.TessPageIteratorNext(pages, level) != 0)
        } finally {
            tess.TessResultIteratorDelete(iterator)
        }
        // Blocks, paragraphs and lines stand on lines of their own; words and symbols share a line.
        return parts.joinToString(if (level <= RIL_TEXTLINE) "\n" else " ")
    }

    fun recycle() {
        handle?.let { tess.TessBaseAPIDelete(it) }
        handle = null
    }

    private fun api(): ITessAPI.TessBaseAPI = checkNotNull(handle) { "TessBaseAPI was recycled" }

    object PageSegMode {
        const val PSM_SPARSE_TEXT = 11
    }

    companion object {
        const val OEM_LSTM_ONLY = 1
        private const val RIL_TEXTLINE = 2
    }
}

// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning, Android-only, not served here):
// QR, PDF417 and Data Matrix codes decoded by ZXing (com.google.zxing:core) on a background thread,
// answered as a gms Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.Executors

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options.formats)
}

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = setOf(format) + moreFormats.toSet() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(formats: Set<Int>) : Closeable {
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "barcode-scanner").apply { isDaemon = true } }
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to formats.mapNotNull { zxingFormats[it] },
        DecodeHintType.TRY_HARDER to true
    )

    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(executor) {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints).map { Barcode(it.text) }
        } catch (_: NotFoundException) {
            emptyList()
        }
    }

    override fun close() {
        executor.shutdown()
    }

    private companion object {
        /**
         * Only these three formats are mapped. Any other ML Kit format the app asks for is dropped
         * from the hints here, whereas ML Kit's scanner also reads formats such as EAN-13 or Code
         * 128.
         */
        val zxingFormats = mapOf(
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX
        )
    }
}

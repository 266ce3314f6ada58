// Stand-in for ML Kit's Barcode (Android-only, not served here): one code found by the BarcodeScanning
// stand-in, with ML Kit's format numbers for the formats the app asks for.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_QR_CODE = 256
        const val FORMAT_PDF417 = 2048
    }
}

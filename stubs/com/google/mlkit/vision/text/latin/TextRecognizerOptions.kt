// Stand-in for ML Kit's Latin TextRecognizerOptions (Android-only, not served here): selects Tesseract's
// English data for the TextRecognition stand-in.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(internal val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}

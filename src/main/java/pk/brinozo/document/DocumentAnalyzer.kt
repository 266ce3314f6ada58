package pk.brinozo.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.imgproc.Imgproc
import pk.brinozo.face.OpenCvBootstrap
import pk.brinozo.model.CnicData
import pk.brinozo.model.DocumentAnalysis
import pk.brinozo.model.IdentityDocumentType
import pk.brinozo.model.ImageQuality

/**
 * Reads both captured sides of an identity card: card outline, image quality, Latin and Urdu OCR,
 * translation, parsing, the back's machine-readable code, side checks and the printed portrait.
 */
class DocumentAnalyzer(context: Context) : Closeable {
    private val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val faceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setMinFaceSize(0.05f)
            .build()
    )
    private val barcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_PDF417)
            .build()
    )
    private val urduOcr = UrduOcrEngine(context)
    private val translator = UrduEnglishTranslator()

    /**
     * Returns the analysis and the portrait cropped from the front (null when no face was found);
     * the caller owns the portrait. Throws when an image cannot be read or OpenCV cannot load.
     */
    suspend fun analyze(frontPath: String, backPath: String, previous: CnicData?): Pair<DocumentAnalysis, Bitmap?> =
        withContext(Dispatchers.Default) {
            val frontPhoto = BitmapFactory.decodeFile(frontPath)
                ?: throw IllegalArgumentException("Could not read the front image")
            val backPhoto = BitmapFactory.decodeFile(backPath)
                ?: run { frontPhoto.recycle(); throw IllegalArgumentException("Could not read the back image") }
            val notes = mutableListOf<String>()
            // A side whose card outline is not found is read as photographed.
            val frontRectified = runCatching { CardGeometry.rectify(frontPhoto) }.getOrNull()
            val backRectified = runCatching { CardGeometry.rectify(backPhoto) }.getOrNull()
            if (frontRectified == null) notes += "Front card edges were not found; the whole front photo was read."
            if (backRectified == null) notes += "Back card edges were not found; the whole back photo was read."
            val front = frontRectified ?: frontPhoto
            val back = backRectified ?: backPhoto
            try {
                val frontQuality = measureQuality(front, "Front")
                val backQuality = measureQuality(back, "Back")
                notes += frontQuality.notes + backQuality.notes

                val frontText = recognizeLatin(front, "front", notes)
                val backText = recognizeLatin(back, "back", notes)
                val frontUrdu = urduOcr.recognize(front)
                val backUrdu = urduOcr.recognize(back)
                listOfNotNull(frontUrdu.error, backUrdu.error).distinct().forEach { notes += "Urdu OCR: $it" }
                val frontTranslation = translator.translate(frontUrdu.text)
                val backTranslation = translator.translate(backUrdu.text)
                listOfNotNull(frontTranslation.error, backTranslation.error).distinct()
                    .forEach { notes += "Urdu text was not translated: $it" }

                val face = runCatching { faceDetector.process(InputImage.fromBitmap(front, 0)).await() }
                    .getOrDefault(emptyList())
                    .maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
                val frontCodes = readCodes(front)
                val backCodes = readCodes(back)
                val qrRawValue = backCodes.firstOrNull()
                if (qrRawValue == null) notes += "No QR/PDF417 code was read from the back."

                // Translated Urdu joins the Latin text of its side as English evidence.
                val parsed = runCatching {
                    CnicParser.parse(
                        front = listOf(frontText, frontTranslation.english).filter { it.isNotBlank() }.joinToString("\n"),
                        back = listOf(backText, backTranslation.english).filter { it.isNotBlank() }.joinToString("\n"),
                        rawFrontUrdu = frontUrdu.text,
                        rawBackUrdu = backUrdu.text,
                        translatedFromUrdu = frontTranslation.translated || backTranslation.translated,
                    )
                }.getOrElse { error ->
                    CnicData(
                        parserWarnings = listOf("Card text could not be parsed: ${error.message ?: error.javaClass.simpleName}"),
                        rawFrontText = frontText,
                        rawBackText = backText,
                        rawFrontUrduText = frontUrdu.text,
                        rawBackUrduText = backUrdu.text,
                    )
                }
                val data = CnicParser.preserveHighConfidence(parsed, previous)
                notes += data.parserWarnings

                // A missing field the parser's warnings do not already name gets its own note.
                val missing = requiredFields(data).filter { (_, value) -> value.isNullOrBlank() }.map { it.first }
                val named = notes.toList()
                (missing + listOf("Present Address" to data.presentAddress, "Permanent Address" to data.permanentAddress)
                    .filter { it.second.isNullOrBlank() }.map { it.first })
                    .filter { label -> named.none { it.contains(label, ignoreCase = true) } }
                    .forEach { notes += "$it was not confidently extracted." }
                val formatValid = CnicParser.isValidFormat(data.cnicNumber)
                if (!data.cnicNumber.isNullOrBlank() && !formatValid) notes += "Identity number format was not confirmed."

                val cnicDigits = data.cnicNumber.orEmpty().filter { it.isDigit() }
                val qrConsistent = if (qrRawValue == null || cnicDigits.isEmpty()) null
                else qrRawValue.filter { it.isDigit() }.contains(cnicDigits)
                if (qrConsistent == false) notes += "The QR/PDF417 code does not carry the card's identity number."

                val dateConsistency = datesConsistent(data)
                if (dateConsistency == false) notes += "Card dates are out of order (birth, issue, expiry)."
                val notExpired = when {
                    data.expiryIsLifetime -> true
                    else -> parseDate(data.dateOfExpiry)?.let { !it.before(today()) }
                }
                if (notExpired == false) notes += "The identity card has expired."

                val portrait = face?.let { cropPortrait(front, it.boundingBox) }
                if (portrait == null) notes += "No portrait was found on the front of the card."

                val frontSide = DocumentSideRules.classify(frontText, frontUrdu.text, face != null, frontCodes.isNotEmpty())
                val backSide = DocumentSideRules.classify(backText, backUrdu.text, portraitDetected = false, qrDetected = backCodes.isNotEmpty())
                val frontSideCorrect = sideCorrect(frontSide, expectedFront = true)
                val backSideCorrect = sideCorrect(backSide, expectedFront = false)
                if (frontSideCorrect == false) notes += "The front image shows the back of the card. ${frontSide.reason}"
                if (backSideCorrect == false) notes += "The back image shows the front of the card. ${backSide.reason}"

                val captureRequirementsPassed = missing.isEmpty() && formatValid && portrait != null &&
                    frontQuality.passed && backQuality.passed && frontSideCorrect != false && backSideCorrect != false
                val analysis = DocumentAnalysis(
                    data = data,
                    frontQuality = frontQuality,
                    backQuality = backQuality,
                    qrRawValue = qrRawValue,
                    qrConsistentWithCnic = qrConsistent,
                    dateConsistency = dateConsistency,
                    notExpired = notExpired,
                    portraitFound = portrait != null,
                    frontSideCorrect = frontSideCorrect,
                    backSideCorrect = backSideCorrect,
                    captureRequirementsPassed = captureRequirementsPassed,
                    // An unread code does not fail the checks; a code that disagrees does.
                    documentChecksPassed = captureRequirementsPassed && qrConsistent != false &&
                        dateConsistency == true && notExpired == true,
                    notes = notes.distinct(),
                    ocrScore = data.fieldConfidence.values.takeIf { it.isNotEmpty() }?.average()?.toInt() ?: 0,
                    ocrVariant = when {
                        frontRectified != null && backRectified != null -> "rectified"
                        frontRectified != null -> "front rectified"
                        backRectified != null -> "back rectified"
                        else -> "original"
                    },
                )
                analysis to portrait
            } finally {
                listOfNotNull(frontPhoto, backPhoto, frontRectified, backRectified).forEach { if (!it.isRecycled) it.recycle() }
            }
        }

    private suspend fun recognizeLatin(bitmap: Bitmap, side: String, notes: MutableList<String>): String =
        runCatching { textRecognizer.process(InputImage.fromBitmap(bitmap, 0)).await().text }
            .getOrElse { error ->
                notes += "Text recognition failed on the $side: ${error.message ?: "unknown error"}"
                ""
            }

    private suspend fun readCodes(bitmap: Bitmap): List<String> =
        runCatching { barcodeScanner.process(InputImage.fromBitmap(bitmap, 0)).await() }
            .getOrDefault(emptyList())
            .mapNotNull { code -> code.rawValue?.takeIf { it.isNotBlank() } }

    // Fields a registration needs from the card; Country of Stay only on a NICOP.
    private fun requiredFields(data: CnicData): List<Pair<String, String?>> = buildList {
        add("Identity Number" to data.cnicNumber)
        add("Name" to data.name)
        add("Father/Husband Name" to data.fatherOrHusbandName)
        add("Gender" to data.gender)
        add("Date of Birth" to data.dateOfBirth)
        add("Date of Issue" to data.dateOfIssue)
        if (!data.expiryIsLifetime) add("Date of Expiry" to data.dateOfExpiry)
        if (data.documentType == IdentityDocumentType.NICOP) add("Country of Stay" to data.countryOfStay)
    }

    /** Null with fewer than two readable dates; otherwise birth, issue and expiry must be in order. */
    private fun datesConsistent(data: CnicData): Boolean? {
        val dob = parseDate(data.dateOfBirth)
        val issue = parseDate(data.dateOfIssue)
        val expiry = if (data.expiryIsLifetime) null else parseDate(data.dateOfExpiry)
        val dates = listOfNotNull(dob, issue, expiry)
        if (dates.size < 2) return null
        return dates.zipWithNext().all { (earlier, later) -> earlier.before(later) } && dob?.after(today()) != true
    }

    private fun sideCorrect(assessment: DocumentSideAssessment, expectedFront: Boolean): Boolean? = when {
        assessment.matches(expectedFront) -> true
        assessment.isConfidentWrong(expectedFront) -> false
        else -> null
    }

    /**
     * Blur is the variance of the Laplacian, brightness the mean grey level; glare and shadow are
     * the shares of near-white and near-black pixels.
     */
    private fun measureQuality(bitmap: Bitmap, side: String): ImageQuality {
        OpenCvBootstrap.ensureLoaded()
        val rgba = Mat()
        val gray = Mat()
        val laplacian = Mat()
        val mask = Mat()
        val mean = MatOfDouble()
        val deviation = MatOfDouble()
        try {
            Utils.bitmapToMat(bitmap, rgba)
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
            Imgproc.Laplacian(gray, laplacian, CvType.CV_64F)
            Core.meanStdDev(laplacian, mean, deviation)
            val blurVariance = deviation.toArray()[0].let { it * it }
            val brightness = Core.mean(gray).`val`[0]
            val pixels = gray.total().toDouble().coerceAtLeast(1.0)
            Imgproc.threshold(gray, mask, 249.0, 255.0, Imgproc.THRESH_BINARY)
            val glare = Core.countNonZero(mask) / pixels
            Imgproc.threshold(gray, mask, 40.0, 255.0, Imgproc.THRESH_BINARY_INV)
            val shadow = Core.countNonZero(mask) / pixels
            val notes = buildList {
                if (blurVariance < MIN_BLUR_VARIANCE) add("$side image is blurred (sharpness ${blurVariance.toInt()}).")
                if (brightness < MIN_BRIGHTNESS) add("$side image is too dark.")
                if (brightness > MAX_BRIGHTNESS) add("$side image is too bright.")
                if (glare > MAX_GLARE_RATIO) add("$side image has glare on ${(glare * 100).toInt()}% of the card.")
                if (shadow > MAX_SHADOW_RATIO) add("$side image has shadow on ${(shadow * 100).toInt()}% of the card.")
            }
            return ImageQuality(blurVariance, brightness, notes.isEmpty(), notes, glare, shadow)
        } finally {
            listOf(rgba, gray, laplacian, mask, mean, deviation).forEach { it.release() }
        }
    }

    // The face box is widened to take in hair and chin, within the card.
    private fun cropPortrait(front: Bitmap, box: Rect): Bitmap? {
        val marginX = box.width() * 0.35f
        val marginY = box.height() * 0.45f
        val left = (box.left - marginX).toInt().coerceIn(0, front.width - 1)
        val top = (box.top - marginY).toInt().coerceIn(0, front.height - 1)
        val right = (box.right + marginX).toInt().coerceIn(left + 1, front.width)
        val bottom = (box.bottom + marginY).toInt().coerceIn(top + 1, front.height)
        if (right - left < MIN_PORTRAIT_SIDE || bottom - top < MIN_PORTRAIT_SIDE) return null
        // copy() keeps the portrait apart from the card bitmap, which is recycled afterwards.
        return Bitmap.createBitmap(front, left, top, right - left, bottom - top).let { crop ->
            if (crop === front) front.copy(Bitmap.Config.ARGB_8888, false) else crop
        }
    }

    private fun parseDate(value: String?): Date? {
        if (value.isNullOrBlank()) return null
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.US).apply { isLenient = false }
        return runCatching { format.parse(value) }.getOrNull()
    }

    private fun today(): Date = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    override fun close() {
        runCatching { textRecognizer.close() }
        runCatching { faceDetector.close() }
        runCatching { barcodeScanner.close() }
        runCatching { urduOcr.close() }
        runCatching { translator.close() }
    }

    private companion object {
        const val MIN_BLUR_VARIANCE = 60.0
        const val MIN_BRIGHTNESS = 50.0
        const val MAX_BRIGHTNESS = 225.0
        const val MAX_GLARE_RATIO = 0.08
        const val MAX_SHADOW_RATIO = 0.35
        const val MIN_PORTRAIT_SIDE = 48
    }
}

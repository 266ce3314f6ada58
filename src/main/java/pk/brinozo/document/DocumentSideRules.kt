/*
 * Scores OCR text and image cues as front-side or back-side evidence for an identity card. It
 * turns the two scores into a side, a confidence and a reason. Front evidence is a portrait, a
 * 13-digit number and front labels. Back evidence is back labels, a machine-readable zone line, a
 * detected code and, without a portrait, a small bonus. A side is chosen only when its score
 * reaches a floor and leads the other score by at least 3.
 */
package pk.brinozo.document

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

object DocumentSideRules {
    /**
     * The pattern is 5, 7 and 1 digits with optional dash or space separators. The lookarounds
     * reject matches inside a longer digit run.
     */
    private val identityNumber = Regex("""(?<!\d)\d{5}[- ]?\d{7}[- ]?\d(?!\d)""")
    private val frontPhrases = listOf(
        "name", "father name", "father's name", "husband name", "husband's name",
        "gender", "date of birth", "country of stay", "identity number",
        "national identity card", "overseas pakistanis", "pakistan origin card",
        "نام", "والد", "والدیت", "شوہر", "جنس", "تاریخ پیدائش", "شناختی نمبر",
        "قومی شناختی کارڈ"
    )
    private val backPhrases = listOf(
        "present address", "permanent address", "current address", "holder's signature",
        "holder signature", "family no", "family number", "card serial", "serial number",
        "visa free entry", "visa-free entry", "registrar general", "issuing authority",
        "موجودہ پتہ", "موجودہ ایڈریس", "مستقل پتہ", "مستقل ایڈریس",
        "دستخط", "خاندانی نمبر", "فیملی نمبر"
    )
    /**
     * This is tested per line after spaces are removed. A line needs at least two '<' followed by
     * 8 or more characters from the set.
     */
    private val mrzLine = Regex("""[A-Z0-9]{0,5}<{2,}[A-Z0-9<]{8,}""")

    fun classify(
        latinText: String,
        urduText: String = "",
        portraitDetected: Boolean,
        qrDetected: Boolean
    ): DocumentSideAssessment {
        // Latin and Urdu text are merged so one lowercase pass counts labels from both scripts.
        val evidence = CnicParser.normalizeOcrText("$latinText\n$urduText")
        val lower = evidence.lowercase(Locale.US)
        var front = 0
        var back = 0
        val frontReasons = mutableListOf<String>()
        val backReasons = mutableListOf<String>()

        if (portraitDetected) {
            front += 8
            frontReasons += "printed portrait"
        }
        if (identityNumber.containsMatchIn(evidence)) {
            front += 2
            frontReasons += "13-digit identity number"
        }
        // Each phrase counts once however often it appears. At 2 points per hit, capped at 10,
        // five distinct labels saturate this part of the score.
        val frontHits = frontPhrases.count { lower.contains(it.lowercase(Locale.US)) }
        if (frontHits > 0) {
            front += (frontHits * 2).coerceAtMost(10)
            frontReasons += "$frontHits front-side label(s)"
        }

        val backHits = backPhrases.count { lower.contains(it.lowercase(Locale.US)) }
        if (backHits > 0) {
            // Back labels weigh 3 each, capped at 15 after five hits.
            back += (backHits * 3).coerceAtMost(15)
            backReasons += "$backHits back-side label(s)"
        }
        if (evidence.lines().any { mrzLine.containsMatchIn(it.replace(" ", "")) }) {
            back += 7
            backReasons += "machine-readable zone"
        }
        if (qrDetected) {
            back += 4
            backReasons += "machine-readable code"
        }
        // A missing portrait favours the back only when some back evidence already exists.
        if (!portraitDetected && (backHits > 0 || qrDetected)) back += 2

        val diff = front - back
        val side = when {
            // For example, front 10 and back 4 give a diff of 6, so the result is FRONT. Front 8
            // and back 6 give a diff of 2, so the result is UNKNOWN.
            front >= 7 && diff >= 3 -> DetectedCardSide.FRONT
            back >= 6 && diff <= -3 -> DetectedCardSide.BACK
            else -> DetectedCardSide.UNKNOWN
        }
        val winner = max(front, back)
        val margin = abs(diff)
        // Undecided results stay below 50, and decided ones start at 55. For example, front 10 and
        // back 4 give 45+40+18=103, which is clamped to 99.
        val confidence = when (side) {
            DetectedCardSide.UNKNOWN -> (winner * 5).coerceIn(0, 49)
            else -> (45 + winner * 4 + margin * 3).coerceIn(55, 99)
        }
        val reason = when (side) {
            DetectedCardSide.FRONT -> "Front side detected (${frontReasons.joinToString()})"
            DetectedCardSide.BACK -> "Back side detected (${backReasons.joinToString()})"
            DetectedCardSide.UNKNOWN -> "Card found — checking front/back side…"
        }
        return DocumentSideAssessment(side, confidence, front, back, reason)
    }
}

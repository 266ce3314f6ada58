/*
 * Turns OCR text from the front and back of a Pakistani identity card, in English and optionally
 * in Urdu, into a CnicData record with a confidence score per field and a list of warnings. parse
 * normalizes each text block with normalizeOcrText and classifies the card with
 * detectDocumentType. It then finds the identity number and gathers every strict date per line,
 * which assignDates labels from nearby label text and then checks against chronology. Names,
 * gender, country and addresses come from label-anchored line scans bounded by
 * structuredFieldLabels. preserveHighConfidence later merges a repeat scan with an earlier result
 * field by field, using those scores. The object keeps only fixed label lists and regexes and
 * holds no state between calls.
 */
package pk.brinozo.document

import pk.brinozo.model.CnicData
import pk.brinozo.model.IdentityDocumentType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Parser for Pakistani identity documents: CNIC, NICOP and POC cards.
 *
 * The lifetime flag is set only when a lifetime phrase is read on or next to an expiry label.
 */
object CnicParser {

    /**
     * Primary identity-number pattern: parseIdentityNumber tries it before a fallback pattern, and
     * the address, person-field and usability checks use it to reject any value that contains an
     * identity number.
     */
    private val identityRegex = Regex("")

    /**
     * Day-month-year date pattern; extractStrictDates reads its groups 1, 2 and 3 as day, month
     * and year.
     */
    private val dmyRegex = Regex("")
    /**
     * Year-month-day date pattern; extractStrictDates reads its groups 1, 2 and 3 as year, month
     * and day.
     */
    private val ymdRegex = Regex("")

    /**
     * Label phrases matched case-insensitively as substrings by fieldLabelScore; the length of the
     * matching label is added to the score, so a longer, more specific phrase outranks a shorter
     * one.
     */
    private val dobLabels = DateLabels(
        english = listOf("date of birth", "birth date", "", "", "born"),
        urdu = listOf(
            "\u062a\u0627\u0631\u06cc\u062e \u067e\u06cc\u062f\u0627\u0626\u0634",
            "\u062a\u0627\u0631\u064a\u062e \u067e\u064a\u062f\u0627\u0626\u0634",
            "\u067e\u06cc\u062f\u0627\u0626\u0634 \u06a9\u06cc \u062a\u0627\u0631\u06cc\u062e",
            "\u067e\u064a\u062f\u0627\u0626\u0634 \u06a9\u06cc \u062a\u0627\u0631\u064a\u062e"
        )
    )

    /**
     * A line holding "issued on" matches both "issued on" and "issued"; fieldLabelScore keeps the
     * maximum, so the longer phrase sets the score.
     */
    private val issueLabels = DateLabels(
        english = listOf("date of issue", "issue date", "date of issuance", "issued on", "issuance date", "issued"),
        urdu = listOf(
            "\u062a\u0627\u0631\u06cc\u062e \u0627\u062c\u0631\u0627\u0621",
            "\u062a\u0627\u0631\u06cc\u062e \u0627\u062c\u0631\u0627",
            "\u062a\u0627\u0631\u064a\u062e \u0627\u062c\u0631\u0627\u0621",
            "\u062a\u0627\u0631\u064a\u062e \u0627\u062c\u0631\u0627",
            "\u0627\u062c\u0631\u0627\u0621 \u06a9\u06cc \u062a\u0627\u0631\u06cc\u062e",
            "\u0627\u062c\u0631\u0627 \u06a9\u06cc \u062a\u0627\u0631\u06cc\u062e"
        )
    )

    /**
     * Besides scoring expiry dates, these labels let containsLifetime accept a lifetime phrase
     * only when it sits on, just above or just below an expiry label.
     */
    private val expiryLabels = DateLabels(
        english = listOf(
            "date of expiry", "expiry date", "expiration date", "date of expiration", "valid upto",
            "valid up to", "valid until", "expires", "expiry"
        ),
        urdu = listOf(
            "\u062a\u0627\u0631\u06cc\u062e \u062a\u0646\u0633\u06cc\u062e",
            "\u062a\u0627\u0631\u064a\u062e \u062a\u0646\u0633\u064a\u062e",
            "\u062a\u0646\u0633\u06cc\u062e \u06a9\u06cc \u062a\u0627\u0631\u06cc\u062e",
            "\u062a\u0646\u0633\u064a\u062e \u06a9\u06cc \u062a\u0627\u0631\u064a\u062e",
            "\u062a\u0627\u0631\u06cc\u062e \u0627\u062e\u062a\u062a\u0627\u0645",
            "\u062a\u0627\u0631\u064a\u062e \u0627\u062e\u062a\u062a\u0627\u0645",
            "\u0645\u06cc\u0639\u0627\u062f \u062e\u062a\u0645",
            "\u0645\u064a\u0639\u0627\u062f \u062e\u062a\u0645",
            "\u062a\u0627\u0631\u06cc\u062e \u0645\u06cc\u0639\u0627\u062f",
            "\u062a\u0627\u0631\u064a\u062e \u0645\u064a\u0639\u0627\u062f"
        )
    )

    /**
     * Substrings searched case-insensitively line by line in containsLifetime; a hit counts only
     * beside an expiry label.
     */
    private val lifetimeWords = listOf(
        "lifetime", "life time", "valid for life", "never expires", "", "\u062a\u0627 \u062d\u06cc\u0627\u062a", "",
        "\u062a\u0627 \u062d\u064a\u0627\u062a", "\u0632\u0646\u062f\u06af\u06cc \u0628\u06be\u0631"
    )
    /**
     * valueAfterLabelBounded takes the first entry, in list order, that occurs anywhere in a line,
     * so list order decides which label anchors the value.
     */
    private val nameLabels = listOf("name", "holder name", "full name")
    /**
     * Husband variants sit alongside the father labels because the result fills the single
     * fatherOrHusbandName field.
     */
    private val fatherLabels = listOf("father name", "father's name", "fathers name", "husband name", "husband's name", "father/husband", "father / husband", "parent name")
    private val genderLabels = listOf("gender", "")
    private val genderUrduLabels = listOf("")
    /**
     * The text found after these labels goes to CountryMatcher; only a match becomes the stored
     * country.
     */
    private val countryLabels = listOf("country of stay", "country of residence", "residence country", "stay country")
    /**
     * Used only against the back-side English lines, so the Urdu spellings count only if they
     * appear in that text.
     */
    private val presentAddressLabels = listOf(
        "present address", "current address", "present addr", "current addr",
        "\u0645\u0648\u062c\u0648\u062f\u06c1 \u067e\u062a\u06c1",
        "\u0645\u0648\u062c\u0648\u062f\u06c1 \u067e\u062a\u0627",
        "\u0645\u0648\u062c\u0648\u062f\u06c1 \u0627\u06cc\u0688\u0631\u06cc\u0633"
    )
    private val permanentAddressLabels = listOf(
        "permanent address", "permanent addr", "perm address", "perm addr",
        "\u0645\u0633\u062a\u0642\u0644 \u067e\u062a\u06c1",
        "\u0645\u0633\u062a\u0642\u0644 \u067e\u062a\u0627",
        "\u0645\u0633\u062a\u0642\u0644 \u0627\u06cc\u0688\u0631\u06cc\u0633"
    )
    private val signatureLabels = listOf("holder signature", "holder's signature", "signature", "")
    /**
     * Every field label in one deduplicated list. It serves as the stop list that ends a value
     * where the next field begins, and lets startsWithAnyLabel and looksLikeAnyLabel reject label
     * text offered as a value.
     */
    private val structuredFieldLabels: List<String> = (
        nameLabels + fatherLabels + genderLabels + genderUrduLabels + countryLabels +
            presentAddressLabels + permanentAddressLabels + signatureLabels +
            dobLabels.english + dobLabels.urdu + issueLabels.english + issueLabels.urdu +
            expiryLabels.english + expiryLabels.urdu
        ).distinct()

    /**
     * front and back are the English OCR text; the optional Urdu blocks add evidence for type,
     * number, dates, lifetime and gender. translatedFromUrdu lowers the name and address
     * confidences and adds a verification warning. Only fields that were found receive a
     * fieldConfidence entry.
     */
    fun parse(
        front: String,
        back: String,
        rawFrontUrdu: String = "",
        rawBackUrdu: String = "",
        translatedFromUrdu: Boolean = false
    ): CnicData {
        // Each block is normalized on its own before joining, so digit folding and confusable
        // repair run on every source.
        val normalizedFront = normalizeOcrText(front)
        val normalizedBack = normalizeOcrText(back)
        val normalizedUrduFront = normalizeOcrText(rawFrontUrdu)
        val normalizedUrduBack = normalizeOcrText(rawBackUrdu)
        // Blank blocks are dropped before joining, so no empty sections enter the combined text
        // used for type, identity number and lifetime detection.
        val allEvidence = listOf(normalizedFront, normalizedBack, normalizedUrduFront, normalizedUrduBack)
            .filter { it.isNotBlank() }.joinToString("\n")
        val warnings = mutableListOf<String>()
        val confidence = mutableMapOf<String, Int>()

        // Any confident classification gets a fixed confidence of 90; UNKNOWN gets a warning and
        // no entry.
        val documentType = detectDocumentType(allEvidence)
        if (documentType == IdentityDocumentType.UNKNOWN) {
            warnings += "Document type could not be confidently classified as CNIC, NICOP, or POC."
        } else confidence["documentType"] = 90

        // The number is searched in the combined text, so a match on the front English text is
        // found before one on the back or in Urdu.
        val identity = parseIdentityNumber(allEvidence)
        if (identity == null) warnings += "13-digit identity number was not confidently parsed."
        else confidence["cnicNumber"] = 95

        // Lines are cleaned and blanks removed, so line indices in date hits refer to these
        // filtered lists, and a hit's previous and next lines are always non-blank neighbours.
        val frontEnglishLines = normalizedFront.lines().map(::cleanLine).filter { it.isNotBlank() }
        val backEnglishLines = normalizedBack.lines().map(::cleanLine).filter { it.isNotBlank() }
        val frontUrduLines = normalizedUrduFront.lines().map(::cleanLine).filter { it.isNotBlank() }
        val backUrduLines = normalizedUrduBack.lines().map(::cleanLine).filter { it.isNotBlank() }
        val englishLines = frontEnglishLines + backEnglishLines

        // The source tags matter: fieldLabelScore gives a bonus to tags starting with "front", and
        // collectDateHits keeps the same date from different sources as separate hits.
        val dateHits = collectDateHits(frontEnglishLines, "front-en") +
            collectDateHits(frontUrduLines, "front-ur") +
            collectDateHits(backEnglishLines, "back-en") +
            collectDateHits(backUrduLines, "back-ur")
        // Lifetime must be known before assignment, because assignDates then never assigns an
        // expiry and switches to its two-date rule.
        val lifetime = containsLifetime(allEvidence)
        val dateMap = assignDates(dateHits, warnings, lifetime)
        val dob = dateMap[DateField.DOB]
        val issue = dateMap[DateField.ISSUE]
        val expiry = dateMap[DateField.EXPIRY]
        // Only dates that ended up with a value get a confidence entry.
        dob?.confidence?.takeIf { dob.value != null }?.let { confidence["dateOfBirth"] = it }
        issue?.confidence?.takeIf { issue.value != null }?.let { confidence["dateOfIssue"] = it }
        expiry?.confidence?.takeIf { expiry.value != null }?.let { confidence["dateOfExpiry"] = it }
        // A lifetime card stores no expiry date but still gets an expiry confidence of at least
        // 90; preserveHighConfidence reads this key to decide which scan's lifetime flag to keep.
        if (lifetime) confidence["dateOfExpiry"] = maxOf(confidence["dateOfExpiry"] ?: 0, 90)

        // Name and father name are read from front lines first, then back lines, and each raw
        // value must pass cleanPersonField.
        val name = cleanPersonField(valueAfterLabelBounded(englishLines, nameLabels, structuredFieldLabels))
        val father = cleanPersonField(valueAfterLabelBounded(englishLines, fatherLabels, structuredFieldLabels))
        // Gender is taken only from the front, trying English lines before Urdu lines.
        val gender = extractGender(frontEnglishLines + frontUrduLines)
        val countryEvidence = valueAfterLabelBounded(englishLines, countryLabels, structuredFieldLabels)
        // country stays null unless the matcher returns a match; the raw evidence is kept only for
        // the warning below.
        val countryMatch = CountryMatcher.match(countryEvidence)
        val country = countryMatch?.canonicalName
        // Addresses are read only from the back-side English lines.
        val presentAddress = extractMultilineField(backEnglishLines, presentAddressLabels, structuredFieldLabels)
        val permanentAddress = extractMultilineField(backEnglishLines, permanentAddressLabels, structuredFieldLabels)

        name?.let { confidence["name"] = if (translatedFromUrdu) 72 else 88 }
        father?.let { confidence["fatherOrHusbandName"] = if (translatedFromUrdu) 70 else 86 }
        gender?.let { confidence["gender"] = 94 }
        // Derives a gender from the parity of the identity number's last digit: for example, a
        // number ending in 4 gives "Female" and one ending in 3 gives "Male". A missing number
        // leaves it null.
        val expectedGender = identity?.filter { it.isDigit() }?.lastOrNull()?.digitToIntOrNull()?.let { lastDigit ->
            if (lastDigit % 2 == 0) "Female" else "Male"
        }
        if (gender != null && gender != "") {
            if (expectedGender != null) {
                // Agreement raises gender confidence from 94 to 98; disagreement only adds a
                // warning, and the read gender is kept.
                if (gender == expectedGender) confidence["gender"] = 98
                else warnings += "Gender OCR conflicts with the CNIC/NICOP final-digit convention; confirm the printed gender field rather than overwriting it automatically."
            }
        }
        countryMatch?.let { confidence["countryOfStay"] = it.confidence }
        presentAddress?.let { confidence["presentAddress"] = if (translatedFromUrdu) 70 else 84 }
        permanentAddress?.let { confidence["permanentAddress"] = if (translatedFromUrdu) 70 else 84 }

        // For a NICOP this warning and the next one can both fire; the final distinct() removes
        // only identical strings.
        if (countryEvidence != null && country == null && documentType == IdentityDocumentType.NICOP) {
            warnings += "Country of Stay text was seen but did not confidently match the canonical country list; it was left unconfirmed rather than storing mixed OCR text."
        }
        if (documentType == IdentityDocumentType.NICOP && country == null) warnings += "NICOP Country of Stay was not confidently confirmed."
        if (gender == null) warnings += "Gender was not confidently confirmed as Male, Female, or X."
        if (presentAddress == null) warnings += "Present Address was not confidently extracted in English."
        if (permanentAddress == null) warnings += "Permanent Address was not confidently extracted in English."
        if (translatedFromUrdu) warnings += "One or more English-normalized fields were produced from on-device Urdu translation; verify spelling of names before authoritative use."
        if ((containsUrdu(normalizedUrduFront) || containsUrdu(normalizedUrduBack)) && name == null) {
            warnings += "Urdu text was detected but the English name could not be confirmed. Keep the field unconfirmed rather than storing raw Urdu in an English field."
        }

        // The expiry date is forced to null on a lifetime card. Warnings are deduplicated in
        // first-seen order, and the raw text fields hold the normalized text, not the input.
        return CnicData(
            documentType = documentType,
            cnicNumber = identity,
            name = name,
            fatherOrHusbandName = father,
            gender = gender,
            countryOfStay = country,
            presentAddress = presentAddress,
            permanentAddress = permanentAddress,
            dateOfBirth = dob?.value,
            dateOfIssue = issue?.value,
            dateOfExpiry = if (!lifetime) expiry?.value else null,
            expiryIsLifetime = lifetime,
            "",
            translatedFromUrdu = translatedFromUrdu,
            fieldConfidence = confidence,
            parserWarnings = warnings.distinct(),
            rawFrontText = normalizedFront,
            rawBackText = normalizedBack,
            rawFrontUrduText = normalizedUrduFront,
            rawBackUrduText = normalizedUrduBack
        )
    }

    /**
     * Merges a repeat scan (fresh) with an earlier result (previous). Each field comes from
     * whichever side the confidence rules favour, and threshold is the score at which an earlier
     * value resists replacement. The result starts as a copy of fresh, so every field not chosen
     * here, such as the raw texts, comes from fresh.
     */
    fun preserveHighConfidence(
        fresh: CnicData,
        previous: CnicData?,
        threshold: Int = 86
    ): CnicData {
        // With no earlier result there is nothing to merge, and fresh is returned unchanged.
        if (previous == null) return fresh
        // Starts from fresh's scores; each choice below overwrites its key, so a value taken from
        // previous carries previous's score.
        val chosenConfidence = fresh.fieldConfidence.toMutableMap()
        val preserved = mutableListOf<String>()
        val upgraded = mutableListOf<String>()

        // Blank strings count as absent and a missing score counts as 0. Example with threshold
        // 86: an old name at 88 and a new one at 72 keeps the old name (preserved). An old name at
        // 80 and a new one at 72 fall through to the third branch, so the new value wins despite
        // its lower score.
        fun choose(key: String, old: String?, new: String?): String? {
            val oldUsable = old?.takeIf { it.isNotBlank() }
            val newUsable = new?.takeIf { it.isNotBlank() }
            val oldConfidence = previous.fieldConfidence[key] ?: 0
            val newConfidence = fresh.fieldConfidence[key] ?: 0
            return when {
                // A fresh reading wins only with strictly higher confidence; otherwise an earlier
                // value at or above the threshold is kept.
                newUsable != null && newConfidence > oldConfidence -> {
                    chosenConfidence[key] = newConfidence
                    // A field counts as upgraded only when an earlier value existed to be
                    // replaced.
                    if (oldUsable != null) upgraded += key
                    newUsable
                }
                oldUsable != null && oldConfidence >= threshold -> {
                    chosenConfidence[key] = oldConfidence
                    preserved += key
                    oldUsable
                }
                newUsable != null -> {
                    // With a zero score the key is left as fresh had it, so no entry of 0 is
                    // added.
                    if (newConfidence > 0) chosenConfidence[key] = newConfidence
                    newUsable
                }
                else -> null
            }
        }

        val previousDocumentConfidence = previous.fieldConfidence["documentType"] ?: 0
        val freshDocumentConfidence = fresh.fieldConfidence["documentType"] ?: 0
        // Mirrors choose, but UNKNOWN counts as unusable; when neither side qualifies, fresh's
        // type is used even if it is UNKNOWN.
        val documentType = when {
            fresh.documentType != IdentityDocumentType.UNKNOWN && freshDocumentConfidence > previousDocumentConfidence -> {
                chosenConfidence["documentType"] = freshDocumentConfidence
                fresh.documentType
            }
            previous.documentType != IdentityDocumentType.UNKNOWN && previousDocumentConfidence >= threshold -> {
                chosenConfidence["documentType"] = previousDocumentConfidence
                preserved += "documentType"
                previous.documentType
            }
            else -> fresh.documentType
        }
        val previousExpiryConfidence = previous.fieldConfidence["dateOfExpiry"] ?: 0
        val freshExpiryConfidence = fresh.fieldConfidence["dateOfExpiry"] ?: 0
        // The lifetime flag follows the dateOfExpiry score. Because parse gives lifetime cards at
        // least 90, an earlier lifetime result at 90 survives a fresh expiry date scored 88: 88 is
        // not above 90, and 90 meets the threshold.
        val expiryLifetime = when {
            freshExpiryConfidence > previousExpiryConfidence -> fresh.expiryIsLifetime
            previousExpiryConfidence >= threshold -> previous.expiryIsLifetime
            else -> fresh.expiryIsLifetime
        }

        val merged = fresh.copy(
            documentType = documentType,
            cnicNumber = choose("cnicNumber", previous.cnicNumber, fresh.cnicNumber),
            name = choose("name", previous.name, fresh.name),
            fatherOrHusbandName = choose("fatherOrHusbandName", previous.fatherOrHusbandName, fresh.fatherOrHusbandName),
            gender = choose("gender", previous.gender, fresh.gender),
            countryOfStay = choose("countryOfStay", previous.countryOfStay, fresh.countryOfStay),
            presentAddress = choose("presentAddress", previous.presentAddress, fresh.presentAddress),
            permanentAddress = choose("permanentAddress", previous.permanentAddress, fresh.permanentAddress),
            dateOfBirth = choose("dateOfBirth", previous.dateOfBirth, fresh.dateOfBirth),
            dateOfIssue = choose("dateOfIssue", previous.dateOfIssue, fresh.dateOfIssue),
            dateOfExpiry = if (expiryLifetime) null else choose("dateOfExpiry", previous.dateOfExpiry, fresh.dateOfExpiry),
            expiryIsLifetime = expiryLifetime,
            fieldConfidence = chosenConfidence
        )
        // Notes start from fresh's warnings only; previous's warnings are not carried over.
        val notes = fresh.parserWarnings.toMutableList()
        if (preserved.isNotEmpty()) {
            notes += "Repeat scan retained stronger high-confidence fields: ${preserved.distinct().sorted().joinToString(", ")}."
        }
        if (upgraded.isNotEmpty()) {
            notes += "Repeat scan replaced earlier values with higher-confidence readings: ${upgraded.distinct().sorted().joinToString(", ")}."
        }
        return merged.copy(parserWarnings = notes.distinct())
    }

    /**
     * matches requires the whole string to fit the pattern, so a number embedded in other text
     * fails; null gives false.
     */
    fun isValidFormat(cnic: String?): Boolean = cnic != null && cnic.matches(Regex(""))

    /**
     * Checks run in order POC, NICOP, CNIC, and the first hit wins. NICOP must precede CNIC
     * because "national identity card" is contained in the overseas card's title. Any mention of
     * "country of stay" also classifies the card as NICOP.
     */
    fun detectDocumentType(text: String): IdentityDocumentType {
        // Normalizes again, so callers may pass raw text; lowercasing leaves Urdu script
        // unchanged.
        val normalized = normalizeOcrText(text).lowercase(Locale.US).replace(Regex(""), " ")
        if (listOf("pakistan origin card", "pakistani origin card", "origin card").any { normalized.contains(it) } ||
            Regex("""\bpoc\b""").containsMatchIn(normalized)) return IdentityDocumentType.POC
        if (listOf(
                "\u067e\u0627\u06a9\u0633\u062a\u0627\u0646 \u0627\u0648\u0631\u06cc\u062c\u0646 \u06a9\u0627\u0631\u0688",
                "\u067e\u0627\u06a9\u0633\u062a\u0627\u0646\u06cc \u0627\u0648\u0631\u06cc\u062c\u0646 \u06a9\u0627\u0631\u0688"
            ).any { normalized.contains(it) }) return IdentityDocumentType.POC
        if (listOf(
                "national identity card for overseas pakistanis", "national identity card for overseas pakistani",
                "overseas pakistanis", "country of stay"
            ).any { normalized.contains(it) } || Regex("""\bnicop\b""").containsMatchIn(normalized)) return IdentityDocumentType.NICOP
        if (listOf(
                "computerized national identity card", "computerised national identity card", "national identity card",
                "pakistan national identity card",
                "\u0642\u0648\u0645\u06cc \u0634\u0646\u0627\u062e\u062a\u06cc \u06a9\u0627\u0631\u0688",
                "\u0642\u0648\u0645\u064a \u0634\u0646\u0627\u062e\u062a\u064a \u06a9\u0627\u0631\u0688",
                "\u06a9\u0645\u067e\u06cc\u0648\u0679\u0631\u0627\u0626\u0632\u0688 \u0642\u0648\u0645\u06cc \u0634\u0646\u0627\u062e\u062a\u06cc \u06a9\u0627\u0631\u0688",
                "\u06a9\u0645\u067e\u064a\u0648\u0679\u0631\u0627\u0626\u0632\u0688 \u0642\u0648\u0645\u064a \u0634\u0646\u0627\u062e\u062a\u064a \u06a9\u0627\u0631\u0688"
            ).any { normalized.contains(it) } || Regex("").containsMatchIn(normalized)) return IdentityDocumentType.CNIC
        return IdentityDocumentType.UNKNOWN
    }

    /**
     * Folds Arabic-Indic and extended Arabic-Indic digits to ASCII, the Arabic decimal separator
     * to '.', and en dash, em dash and minus sign to '-'. It then repairs letters misread inside
     * numbers and trims every line. Blank input is returned as it came.
     */
    fun normalizeOcrText(raw: String): String {
        if (raw.isBlank()) return raw
        val digitNormalized = buildString(raw.length) {
            raw.forEach { c ->
                append(when (c) {
                    '\u0660', '\u06f0' -> '0'
                    '\u0661', '\u06f1' -> '1'
                    '\u0662', '\u06f2' -> '2'
                    '\u0663', '\u06f3' -> '3'
                    '\u0664', '\u06f4' -> '4'
                    '\u0665', '\u06f5' -> '5'
                    '\u0666', '\u06f6' -> '6'
                    '\u0667', '\u06f7' -> '7'
                    '\u0668', '\u06f8' -> '8'
                    '\u0669', '\u06f9' -> '9'
                    '\u066b' -> '.'
                    '\u2013', '\u2014', '\u2212' -> '-'
                    else -> c
                })
            }
        }
        // Confusable repair runs after digit folding, so Eastern digits already count as digits
        // when neighbours are checked.
        val cleaned = normalizeNumericConfusables(digitNormalized)
            .replace("", "").replace("", "")
        return cleaned.replace(Regex(""), " ").lines().joinToString("\n") { it.trim() }.trim()
    }

    /**
     * Works in place, left to right. Example: in "12/O3/1990" the 'O' has '/' on the left and '3'
     * on the right, so it becomes '0'. Two confusables in a row, as in "1OO1", stay unchanged,
     * because each has a letter as one neighbour.
     */
    private fun normalizeNumericConfusables(text: String): String {
        val chars = text.toCharArray()
        for (i in chars.indices) {
            if (!numericContext(chars, i)) continue
            chars[i] = when (chars[i]) {
                'I', 'L', 'i', 'l', '!', '|' -> '1'
                'O', 'o', 'Q' -> '0'
                'S', 's' -> '5'
                'B' -> '8'
                else -> chars[i]
            }
        }
        return String(chars)
    }

    /**
     * Both neighbours must be a digit or one of '.', '-', '/' or space. getOrNull gives null past
     * either end, so the first and last characters of the text are never changed.
     */
    private fun numericContext(chars: CharArray, i: Int): Boolean {
        val left = chars.getOrNull(i - 1)
        val right = chars.getOrNull(i + 1)
        fun isNumericNeighbour(c: Char?) = c != null && (c.isDigit() || c in ".-/ ")
        // A digit on one side at least, so a lone letter between spaces stays a letter.
        return isNumericNeighbour(left) && isNumericNeighbour(right) && (left?.isDigit() == true || right?.isDigit() == true)
    }

    /**
     * Tries the primary pattern first, then a fallback pattern; either match is reformatted by
     * normalizeIdentity.
     */
    private fun parseIdentityNumber(text: String): String? {
        val normalized = normalizeOcrText(text)
        identityRegex.find(normalized)?.value?.let { return normalizeIdentity(it) }
        return Regex("").find(normalized)?.value?.let(::normalizeIdentity)
    }

    /**
     * Records every strict date on each line together with its neighbouring lines, for label
     * scoring. Deduplication is per source and line, so the same date seen on the front and on the
     * back stays as two hits.
     */
    private fun collectDateHits(lines: List<String>, source: String): List<DateHit> {
        val hits = mutableListOf<DateHit>()
        lines.forEachIndexed { index, line ->
            extractStrictDates(line).forEach { normalized ->
                hits += DateHit(normalized, index, line, lines.getOrNull(index - 1).orEmpty(), lines.getOrNull(index + 1).orEmpty(), source)
            }
        }
        return hits.distinctBy { "${it.source}:${it.lineIndex}:${it.normalized}" }
    }

    /**
     * Both pattern families are converted to one normalized form, and distinct() makes a date
     * matched by both patterns count once.
     */
    private fun extractStrictDates(line: String): List<String> {
        val normalizedLine = normalizeOcrText(line)
        val out = mutableListOf<String>()
        dmyRegex.findAll(normalizedLine).forEach { m ->
            val day = m.groupValues[1].toIntOrNull(); val month = m.groupValues[2].toIntOrNull(); val year = m.groupValues[3].toIntOrNull()
            normalizeDateParts(day, month, year)?.let(out::add)
        }
        ymdRegex.findAll(normalizedLine).forEach { m ->
            val year = m.groupValues[1].toIntOrNull(); val month = m.groupValues[2].toIntOrNull(); val day = m.groupValues[3].toIntOrNull()
            normalizeDateParts(day, month, year)?.let(out::add)
        }
        return out.distinct()
    }

    /**
     * Range checks come first; the strict non-lenient parse then rejects impossible days such as
     * 31 February, which pass the 1..31 range check.
     */
    private fun normalizeDateParts(day: Int?, month: Int?, year: Int?): String? {
        if (day == null || month == null || year == null) return null
        if (year !in 1900..2199 || month !in 1..12 || day !in 1..31) return null
        val normalized = "".format(Locale.US, day, month, year)
        return if (parseDateStrict(normalized) != null) normalized else null
    }

    /**
     * Assigns DOB, issue and expiry in four steps. First it takes the best-labelled hits. It then
     * rejects assignments that break birth before issue before expiry, and applies chronology
     * rules when exactly three dates (or two on a lifetime card) are seen. Finally it removes a
     * date assigned to two fields. Placeholders with a null value are filtered out before
     * returning.
     */
    private fun assignDates(hits: List<DateHit>, warnings: MutableList<String>, lifetime: Boolean): Map<DateField, DateAssignment> {
        if (hits.isEmpty()) return emptyMap()
        val today = today()
        val uniqueValues = hits.map { it.normalized }.distinct()
        val assignments = linkedMapOf<DateField, DateAssignment>()
        val used = linkedSetOf<String>()
        // Order matters: all three calls share the used set, so a date claimed for DOB cannot also
        // be claimed as issue or expiry date.
        assignments[DateField.DOB] = bestLabeled(hits, used, today, DateField.DOB) ?: DateAssignment(null, 0)
        assignments[DateField.ISSUE] = bestLabeled(hits, used, today, DateField.ISSUE) ?: DateAssignment(null, 0)
        if (!lifetime) assignments[DateField.EXPIRY] = bestLabeled(hits, used, today, DateField.EXPIRY) ?: DateAssignment(null, 0)

        // A date of birth cannot be later than the issue date; the weaker of the two assignments is dropped.
        val dobDate = parseDateStrict(assigned(assignments, DateField.DOB))
        val issueDate = parseDateStrict(assigned(assignments, DateField.ISSUE))
        if (dobDate != null && issueDate != null && dobDate.after(issueDate)) {
            val dobConf = assignments[DateField.DOB]?.confidence ?: 0
            val issueConf = assignments[DateField.ISSUE]?.confidence ?: 0
            // On equal confidence the DOB assignment is the one rejected.
            if (dobConf <= issueConf) {
                reject(assignments, used, warnings, DateField.DOB, "The value near Date of Birth occurs after the issue date, so the DOB assignment was rejected.")
            } else {
                reject(assignments, used, warnings, DateField.ISSUE, "The value near Issue Date occurs before the date of birth, so the issue-date assignment was rejected.")
            }
        }

        // Re-read after the check above, which may have cleared the issue date.
        val recheckedIssueDate = parseDateStrict(assigned(assignments, DateField.ISSUE))
        val expiryDate = parseDateStrict(assigned(assignments, DateField.EXPIRY))
        if (recheckedIssueDate != null && expiryDate != null && recheckedIssueDate.after(expiryDate)) {
            val issueConf = assignments[DateField.ISSUE]?.confidence ?: 0
            val expiryConf = assignments[DateField.EXPIRY]?.confidence ?: 0
            // On equal confidence the issue date is the one rejected.
            if (issueConf <= expiryConf) reject(assignments, used, warnings, DateField.ISSUE, "The issue date occurs after the expiry date, so the issue-date assignment was rejected.")
            else reject(assignments, used, warnings, DateField.EXPIRY, "The expiry date occurs before the issue date, so the expiry-date assignment was rejected.")
        }

        // With exactly three distinct dates in a plausible order, they are assigned chronologically
        // as DOB, issue date and expiry date.
        if (!lifetime && uniqueValues.size == 3) {
            // Sorts the three distinct dates oldest first. For example, 15/06/1990, 01/03/2015 and
            // 01/03/2025 become DOB, issue and expiry in that order, provided DOB is not in the
            // future and the issue date is no later than tomorrow.
            val sorted = uniqueValues.mapNotNull { value -> parseDateStrict(value)?.let { value to it } }.sortedBy { it.second }
            if (sorted.size == 3) {
                val canonicalDob = sorted[0]
                val canonicalIssue = sorted[1]
                val canonicalExpiry = sorted[2]
                val plausible = !canonicalDob.second.after(today) &&
                    !canonicalIssue.second.after(addDays(today, 1)) &&
                    !canonicalIssue.second.before(canonicalDob.second) &&
                    !canonicalExpiry.second.before(canonicalIssue.second)
                if (plausible) {
                    val expected = mapOf(
                        DateField.DOB to canonicalDob.first,
                        DateField.ISSUE to canonicalIssue.first,
                        DateField.EXPIRY to canonicalExpiry.first
                    )
                    expected.forEach { (field, value) ->
                        val current = assignments[field]
                        // Only fields whose value differs are replaced, at confidence 68 and
                        // marked inferred; matching labelled assignments keep their scores.
                        if (current?.value != value) {
                            if (current?.value != null) {
                                warnings += when (field) {
                                    DateField.DOB -> "OCR label evidence conflicted with chronology; DOB was corrected to the oldest of the three card dates."
                                    DateField.ISSUE -> "OCR label evidence conflicted with chronology; Issue Date was corrected to the middle of the three card dates."
                                    DateField.EXPIRY -> "OCR label evidence conflicted with chronology; Expiry Date was corrected to the newest of the three card dates."
                                }
                            } else {
                                warnings += when (field) {
                                    DateField.DOB -> "DOB label was unclear; it was recovered as the oldest of three distinct card dates."
                                    DateField.ISSUE -> "Issue-date label was unclear; it was recovered as the middle of three distinct card dates."
                                    DateField.EXPIRY -> "Expiry-date label was unclear; it was recovered as the newest of three distinct card dates."
                                }
                            }
                            assignments[field] = DateAssignment(value, 68, inferred = true)
                        }
                    }
                    // The used set is rebuilt to hold exactly the three chronological dates.
                    used.clear()
                    used.addAll(expected.values)
                }
            }
        }

        // On a lifetime-valid card with exactly two distinct dates, the older is DOB and the newer
        // is the issue date. No expiry is set.
        if (lifetime && uniqueValues.size == 2) {
            // Both dates must parse. DOB may not be after today and the issue date may not be
            // after tomorrow; the replacements get confidence 68 and 66.
            val sorted = uniqueValues.mapNotNull { value -> parseDateStrict(value)?.let { value to it } }.sortedBy { it.second }
            if (sorted.size == 2 && !sorted[0].second.after(today) && !sorted[1].second.after(addDays(today, 1))) {
                val canonicalDob = sorted[0].first
                val canonicalIssue = sorted[1].first
                if (assignments[DateField.DOB]?.value != canonicalDob) {
                    assignments[DateField.DOB] = DateAssignment(canonicalDob, 68, inferred = true)
                    warnings += "DOB was normalized to the older of the two dates on this lifetime-valid card."
                }
                if (assignments[DateField.ISSUE]?.value != canonicalIssue) {
                    assignments[DateField.ISSUE] = DateAssignment(canonicalIssue, 66, inferred = true)
                    warnings += "Issue Date was normalized to the newer of the two dates on this lifetime-valid card."
                }
            }
        }

        // With more than three distinct dates no chronology rule runs, and only this warning is
        // added.
        if (!lifetime && uniqueValues.size > 3) {
            assignments.entries.toList().forEach { (field, assignment) -> if (assignment.inferred) assignments[field] = DateAssignment(null, 0) }
            warnings += "More than three distinct dates were detected; unlabeled dates were ignored rather than guessed."
        }

        // If the OCR grouped one date under two labels, keep only the stronger assignment.
        val withValues = assignments.filterValues { it.value != null }
        // Groups fields by date string and keeps groups of two or more. maxByOrNull returns the
        // first of equal maxima, so on a tie the earlier field in DOB, issue, expiry order keeps
        // the date.
        val groups = withValues.entries.groupBy { it.value.value }.values.filter { it.size > 1 }
        if (groups.isNotEmpty()) {
            warnings += "One date appeared to map to more than one field; lower-confidence duplicate assignments were removed."
            groups.forEach { group ->
                val best = group.maxByOrNull { it.value.confidence }
                group.forEach { if (it != best) assignments[it.key] = DateAssignment(null, 0) }
            }
        }

        // Removing the null placeholders means callers see only fields that hold a date.
        return assignments.filterValues { it.value != null }
    }

    /**
     * Tries candidates from the highest label score down, skipping dates already used, unparseable
     * dates and dates implausible for the field. Confidence is 72 plus score/8, clamped to 78..99.
     * A previous-line "expiry" on the back scores 125 + 6 = 131, giving 72 + 16 = 88. A same-line
     * "date of issue" scores 273 or more and is clamped to 99.
     */
    private fun bestLabeled(hits: List<DateHit>, used: MutableSet<String>, today: Date, field: DateField): DateAssignment? {
        val scored = hits.mapNotNull { hit ->
            val score = fieldLabelScore(hit, field)
            if (score <= 0) null else hit to score
        }.sortedByDescending { it.second }
        for ((hit, score) in scored) {
            if (hit.normalized in used) continue
            val date = parseDateStrict(hit.normalized) ?: continue
            if (!datePlausibleForField(date, field, today)) continue
            used += hit.normalized
            return DateAssignment(hit.normalized, (72 + score / 8).coerceIn(78, 99))
        }
        return null
    }

    private fun assigned(map: Map<DateField, DateAssignment>, field: DateField): String? = map[field]?.value

    /**
     * Does nothing when the field has no value. Otherwise it frees the date for reuse, clears the
     * field and records the reason.
     */
    private fun reject(assignments: MutableMap<DateField, DateAssignment>, used: MutableSet<String>, warnings: MutableList<String>, field: DateField, reason: String) {
        val old = assignments[field]?.value ?: return
        used -= old
        assignments[field] = DateAssignment(null, 0)
        warnings += reason
    }

    /**
     * When any date label appears on the hit's own line, only the requested field's labels on that
     * line count; a label of another field there gives 0, and neighbouring lines are ignored.
     * Otherwise the best label on the previous line (base 125) or the next line (base 105) wins.
     * Each score adds the label length and a front-side bonus.
     */
    private fun fieldLabelScore(hit: DateHit, field: DateField): Int {
        val labels = when (field) {
            DateField.DOB -> dobLabels
            DateField.ISSUE -> issueLabels
            DateField.EXPIRY -> expiryLabels
        }
        val allLabels = (dobLabels.english + dobLabels.urdu + issueLabels.english + issueLabels.urdu + expiryLabels.english + expiryLabels.urdu)
        val labelOnSameLine = allLabels.filter { hit.line.contains(it, ignoreCase = true) }
        if (labelOnSameLine.isNotEmpty()) {
            val wanted = (labels.english + labels.urdu).filter { hit.line.contains(it, ignoreCase = true) }
            // A date label on the same line decides the score; front-side hits get a bonus.
            val sourceBonus = if (hit.source.startsWith("front")) 30 else 0
            return wanted.maxOfOrNull { 260 + it.length + sourceBonus } ?: 0
        }

        var best = 0
        val sourceBonus = if (hit.source.startsWith("front")) 20 else 0
        (labels.english + labels.urdu).forEach { label ->
            if (hit.previous.contains(label, ignoreCase = true)) best = maxOf(best, 125 + label.length + sourceBonus)
            if (hit.next.contains(label, ignoreCase = true)) best = maxOf(best, 105 + label.length + sourceBonus)
        }
        return best
    }

    /**
     * DOB may not be in the future, and an issue date may be up to one day ahead. Expiry has no
     * limit here; the chronology checks in assignDates constrain it.
     */
    private fun datePlausibleForField(date: Date, field: DateField, today: Date): Boolean {
        return when (field) {
            DateField.DOB -> !date.after(today)
            DateField.ISSUE -> !date.after(addDays(today, 1))
            DateField.EXPIRY -> true
        }
    }

    /**
     * Re-normalizes and re-cleans the combined text. It returns true at the first line holding a
     * lifetime phrase with an expiry label on that line or on an adjacent line.
     */
    private fun containsLifetime(text: String): Boolean {
        val lines = normalizeOcrText(text).lines().map(::cleanLine).filter { it.isNotBlank() }
        val expiryWords = (expiryLabels.english + expiryLabels.urdu)
        fun hasLifetime(line: String) = lifetimeWords.any { line.contains(it, ignoreCase = true) }
        fun hasExpiryLabel(line: String) = expiryWords.any { line.contains(it, ignoreCase = true) }
        for (index in lines.indices) {
            val line = lines[index]
            if (!hasLifetime(line)) continue
            if (hasExpiryLabel(line)) return true
            if (hasExpiryLabel(lines.getOrNull(index - 1).orEmpty())) return true
            if (hasExpiryLabel(lines.getOrNull(index + 1).orEmpty())) return true
        }
        return false
    }

    /**
     * Scans for the first line containing one of labels. The text after the label is cut at the
     * earliest later stop label; if that is not usable, up to two following lines are tried. A
     * following line that starts with a stop label ends the search for that anchor, and the scan
     * then moves on to later lines. Returns null if no anchor yields a usable value.
     */
    private fun valueAfterLabelBounded(lines: List<String>, labels: List<String>, stopLabels: List<String>): String? {
        lines.forEachIndexed { index, line ->
            val clean = cleanLine(line)
            val lower = clean.lowercase(Locale.US)
            // The chosen label is the first in list order found in the line, not the one that
            // occurs first in the line.
            val label = labels.firstOrNull { lower.contains(it.lowercase(Locale.US)) } ?: return@forEachIndexed
            val labelIndex = lower.indexOf(label.lowercase(Locale.US))
            if (labelIndex >= 0) {
                val rest = clean.substring(labelIndex + label.length).trim(*charArrayOf())
                val inline = cutAtNextLabel(rest, stopLabels)
                if (isUsableFieldValue(inline, labels)) return inline
                for (offset in 1..2) {
                    val next = lines.getOrNull(index + offset)?.let(::cleanLine).orEmpty()
                    if (next.isBlank()) continue
                    if (startsWithAnyLabel(next, stopLabels)) break
                    val nextValue = cutAtNextLabel(next, stopLabels)
                    if (isUsableFieldValue(nextValue, labels)) return nextValue
                }
            }
        }
        return null
    }

    /**
     * Same anchor-and-lookahead scan as valueAfterLabelBounded, but values must normalize to a
     * gender and the stop labels are always structuredFieldLabels.
     */
    private fun extractGender(lines: List<String>): String? {
        val labels = genderLabels + genderUrduLabels
        lines.forEachIndexed { index, line ->
            val clean = cleanLine(line)
            val lower = clean.lowercase(Locale.US)
            val label = labels.firstOrNull { lower.contains(it.lowercase(Locale.US)) } ?: return@forEachIndexed
            val labelIndex = lower.indexOf(label.lowercase(Locale.US))
            val inline = if (labelIndex >= 0) cutAtNextLabel(clean.substring(labelIndex + label.length).trim(*charArrayOf()), structuredFieldLabels) else ""
            normalizeGender(inline)?.let { return it }
            for (offset in 1..2) {
                val next = lines.getOrNull(index + offset)?.let(::cleanLine).orEmpty()
                if (next.isBlank()) continue
                if (startsWithAnyLabel(next, structuredFieldLabels)) break
                normalizeGender(cutAtNextLabel(next, structuredFieldLabels))?.let { return it }
            }
        }
        return null
    }

    /**
     * After an anchor line, collects the inline remainder and up to maxLines following lines as
     * address pieces, joined with ", ". The joined value must be 5..260 characters long, contain
     * at least three letters and contain no Urdu. Otherwise the scan continues to the next anchor
     * line.
     */
    private fun extractMultilineField(lines: List<String>, labels: List<String>, stopLabels: List<String>, maxLines: Int = 4): String? {
        lines.forEachIndexed { index, line ->
            val clean = cleanLine(line)
            val lower = clean.lowercase(Locale.US)
            val label = labels.firstOrNull { lower.contains(it.lowercase(Locale.US)) } ?: return@forEachIndexed
            val labelIndex = lower.indexOf(label.lowercase(Locale.US))
            if (labelIndex < 0) return@forEachIndexed
            val collected = mutableListOf<String>()
            val initial = cutAtNextLabel(clean.substring(labelIndex + label.length).trim(*charArrayOf()), stopLabels)
            cleanAddressPiece(initial)?.let(collected::add)

            var offset = 1
            while (offset <= maxLines && index + offset < lines.size) {
                val next = cleanLine(lines[index + offset])
                if (next.isBlank()) {
                    offset += 1
                    continue
                }
                // The address ends at a line that starts with a field label, or holds an identity number or a date.
                if (startsWithAnyLabel(next, stopLabels)) break
                if (identityRegex.containsMatchIn(next) || extractStrictDates(next).isNotEmpty()) break
                val nextValue = cutAtNextLabel(next, stopLabels)
                cleanAddressPiece(nextValue)?.let(collected::add)
                // When a stop label cut this line short, the next field starts here, so the
                // address ends after this piece.
                if (nextValue.length != next.length) break
                offset += 1
            }

            val value = collected.joinToString(", ")
                .replace(Regex(""), " ")
                .replace(Regex(""), ", ")
                .trim(*charArrayOf())
            if (value.length in 5..260 && value.count { it.isLetter() } >= 3) {
                if (!containsUrdu(value)) return value
            }
        }
        return null
    }

    /**
     * Ends the value at the earliest position where any stop label occurs. A match at position 0
     * is ignored, so a value that begins with a label word is not emptied. For example, "house 5
     * gender male" with stop label "gender" is cut before position 8.
     */
    private fun cutAtNextLabel(value: String, stopLabels: List<String>): String {
        if (value.isBlank()) return value
        val lower = value.lowercase(Locale.US)
        val cut = stopLabels.mapNotNull { stop ->
            val i = lower.indexOf(stop.lowercase(Locale.US))
            if (i > 0) i else null
        }.minOrNull()
        if (cut != null) return value.substring(0, cut).trim(*charArrayOf())
        return value.trim(*charArrayOf())
    }

    /**
     * A line counts as starting with a label when it equals the label or begins with it followed
     * by ':' or a space, so "gender: male" matches "gender" but "gendered" does not.
     */
    private fun startsWithAnyLabel(value: String, labels: List<String>): Boolean {
        val lower = cleanLine(value).lowercase(Locale.US)
        return labels.any { label ->
            val l = label.lowercase(Locale.US)
            lower == l || lower.startsWith("$l:") || lower.startsWith("$l ")
        }
    }

    /**
     * Each address piece must be non-blank and at most 180 characters. It must contain no Urdu, no
     * identity number and no date, and must not begin with a field label.
     */
    private fun cleanAddressPiece(raw: String): String? {
        val value = cleanLine(raw).replace(Regex(""), " ").trim(*charArrayOf())
        if (value.isBlank() || value.length > 180) return null
        if (containsUrdu(value)) return null
        if (identityRegex.containsMatchIn(value) || extractStrictDates(value).isNotEmpty()) return null
        if (startsWithAnyLabel(value, structuredFieldLabels)) return null
        return value
    }

    /**
     * Rejects blank text, text equal to one of the field's own labels, and text containing an
     * identity number or a date.
     */
    private fun isUsableFieldValue(value: String, labels: List<String>): Boolean {
        if (value.isBlank()) return false
        val lower = value.lowercase(Locale.US)
        if (labels.any { lower == it.lowercase(Locale.US) }) return false
        if (identityRegex.containsMatchIn(value)) return false
        if (extractStrictDates(value).isNotEmpty()) return false
        return true
    }

    /**
     * Unlike startsWithAnyLabel, this accepts only an exact label or a label followed by ':'; the
     * labels it compares against are already lowercase.
     */
    private fun looksLikeAnyLabel(value: String): Boolean {
        val lower = value.lowercase(Locale.US)
        return structuredFieldLabels.any { label -> lower == label || lower.startsWith("$label:") }
    }

    /**
     * Accepts 2..100 characters with at least two letters, no Urdu, no identity number or date,
     * and no label text.
     */
    private fun cleanPersonField(raw: String?): String? {
        if (raw == null) return null
        val value = cleanLine(raw).replace(Regex(""), " ")
        if (value.length !in 2..100) return null
        if (containsUrdu(value)) return null
        if (identityRegex.containsMatchIn(value) || extractStrictDates(value).isNotEmpty()) return null
        if (looksLikeAnyLabel(value)) return null
        val letters = value.count { it.isLetter() }
        if (letters < 2) return null
        return value.trim().take(100)
    }

    private fun cleanShortField(raw: String?): String? {
        if (raw == null) return null
        val value = cleanLine(raw).replace(Regex(""), " ")
        if (value.isBlank() || value.length > 80) return null
        if (containsUrdu(value) || extractStrictDates(value).isNotEmpty()) return null
        if (identityRegex.containsMatchIn(value) || looksLikeAnyLabel(value)) return null
        return value
    }

    /**
     * Looks at the first piece of the value, split into at most two parts, and at the whole value.
     * It returns one of the fixed gender strings, or null so that callers try the next line.
     */
    private fun normalizeGender(raw: String?): String? {
        if (raw == null) return null
        val value = cleanLine(raw).trim().lowercase(Locale.US)
        if (value.isBlank()) return null
        val first = Regex("").split(value, 2).firstOrNull().orEmpty()
        return when {
            first == "" || first == "male" || first == "" || value == "" || value.startsWith("") -> "Male"
            first == "" || first == "female" || first == "woman" || value == "" || value.startsWith("") ||
                value == "" || value.startsWith("") -> "Female"
            first == "" || first == "" || first == "transgender" ||
                value.contains("\u062e\u0648\u0627\u062c\u06c1 \u0633\u0631\u0627") ||
                value.contains("\u0679\u0631\u0627\u0646\u0633 \u062c\u06cc\u0646\u0688\u0631") -> ""
            else -> null
        }
    }

    /**
     * Reformats exactly 13 digits into 5-7-1 groups, for example "3520212345671" into
     * "35202-1234567-1". Any other digit count returns the input unchanged.
     */
    private fun normalizeIdentity(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return if (digits.length == 13) "${digits.take(5)}-${digits.substring(5, 12)}-${digits.last()}" else raw
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. Leniency
     * off rejects dates such as 31/02/2020, and runCatching turns any parse failure into null.
     */
    private fun parseDateStrict(raw: String?): Date? {
        if (raw == null || raw.isBlank()) return null
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.US).apply { isLenient = false }
        return runCatching { format.parse(raw) }.getOrNull()
    }

    /**
     * Local midnight today. Parsed dates also fall at local midnight, so a date equal to today is
     * not "after" today.
     */
    private fun today(): Date = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * Adds calendar days in the default time zone; the plausibility checks use it to allow an
     * issue date one day ahead.
     */
    private fun addDays(date: Date, days: Int): Date = Calendar.getInstance().apply {
        time = date; add(Calendar.DATE, days)
    }.time

    private fun cleanLine(value: String) = value.replace(Regex(""), " ").trim(*charArrayOf())
    /**
     * True if any character falls in the Arabic, Arabic Supplement, or Arabic Presentation Forms-A
     * or -B blocks, which is enough to reject a whole value.
     */
    private fun containsUrdu(text: String) = text.any { ch ->
        ch.code in 0x0600..0x06FF || ch.code in 0x0750..0x077F || ch.code in 0xFB50..0xFDFF || ch.code in 0xFE70..0xFEFF
    }

    /**
     * The three date fields that assignDates fills.
     */
    private enum class DateField { DOB, ISSUE, EXPIRY }
    /**
     * lineIndex points into the filtered line list of one source. previous and next are empty
     * strings at the list edges.
     */
    private data class DateHit(val normalized: String, val lineIndex: Int, val line: String, val previous: String, val next: String, val source: String)
    /**
     * A null value with confidence 0 is a placeholder or a rejected field. inferred marks values
     * set by the chronology rules.
     */
    private data class DateAssignment(val value: String?, val confidence: Int, val inferred: Boolean = false)
    /**
     * Groups a field's English and Urdu label lists so that both are searched together.
     */
    private data class DateLabels(val english: List<String>, val urdu: List<String>)
}

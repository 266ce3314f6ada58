/*
 * Turns free OCR text into a canonical country name with a 0–100 confidence, or null when nothing
 * is close enough. match cleans the input, then scores it against every alias of every entry with
 * similarity and keeps each entry's best alias. The entries list is built lazily on first use from
 * the JVM's English ISO region names plus manualAliases. Every alias goes through the same
 * normalize as the input, so both sides are compared in one form. A result is returned only when
 * it clears a fixed score floor and a margin over the runner-up.
 */
package pk.brinozo.document

import java.util.Locale

/**
 * Country matching from OCR text.
 *
 * Goals:
 *  - Extract canonical country names (not only ISO codes)
 *  - Be resilient to OCR noise (e.g. United Aarb Emrates)
 */
object CountryMatcher {

    /**
     * canonical is the name handed back to callers; aliases holds normalized forms, including the
     * canonical name itself, with blanks removed.
     */
    private data class Entry(
        val canonical: String,
        val aliases: Set<String>
    )

    /**
     * matchedAlias is the normalized alias that won, not the raw input, and confidence is its
     * similarity score.
     */
    data class Match(
        val canonicalName: String,
        val confidence: Int,
        val matchedAlias: String
    )

    fun match(raw: String?): Match? {
        if (raw.isNullOrBlank()) return null
        val candidate = sanitizeCandidate(raw)
        if (candidate.isBlank()) return null

        val scored = entries.mapNotNull { entry ->
            entry.aliases
                .map { alias -> alias to similarity(candidate, alias) }
                .maxByOrNull { it.second }
                ?.let { Triple(entry, it.first, it.second) }
        }.sortedByDescending { it.third }

        val top = scored.firstOrNull() ?: return null
        /**
         * When only one entry was scored, the runner-up counts as 0, so the margin check passes
         * for any score of 76 or more.
         */
        val second = scored.getOrNull(1)?.third ?: 0
        val score = top.third

        // Strict thresholds to reduce false positives.
        if (score < 76) return null
        /**
         * Scores from 76 to 93 need a lead of at least 6 over the next country: 88 against 84 is
         * rejected as ambiguous, while 88 against 82 is accepted. Scores of 94 or more skip this
         * check.
         */
        if (score < 94 && (score - second) < 6) return null

        return Match(
            canonicalName = top.first.canonical,
            confidence = score,
            matchedAlias = top.second
        )
    }

    // Build deterministic whitelist from ISO countries + curated aliases.
    private val entries: List<Entry> by lazy {
        // Canonical names come from the JVM's locale data in English, so their exact spelling
        // follows that data.
        val iso = Locale.getISOCountries()
            .map { code ->
                Locale.Builder().setRegion(code).build().getDisplayCountry(Locale.ENGLISH)
            }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // A manual key equal to an ISO name merges its aliases into that entry, and any other key
        // adds a new entry.
        val allCanonicals = (iso + manualAliases.keys).distinct()
        allCanonicals.map { canonical ->
            val normalizedAliases = mutableSetOf(normalize(canonical))
            manualAliases[canonical]?.forEach { alias -> normalizedAliases += normalize(alias) }
            Entry(canonical = canonical, aliases = normalizedAliases.filter { it.isNotBlank() }.toSet())
        }
    }

    private fun sanitizeCandidate(raw: String): String {
        var s = normalize(raw)
        // Longer labels come earlier in the list, so "country of residence" is removed before the
        // bare "country" could strip only part of it.
        fieldNoise.forEach { noise -> s = s.replace(normalize(noise), " ") }

        val tokens = s.split(*charArrayOf())
            .filter { it.isNotBlank() }
            .filter { it !in genderNoise }

        return normalize(tokens.joinToString(" "))
    }

    private fun normalize(raw: String): String {
        // Locale.US keeps lowercasing independent of the device locale, which matters for letters
        // such as the Turkish dotted and dotless i.
        val lower = raw.lowercase(Locale.US)
        var s = lower.replace('&', ' ')
        s = s.replace(Regex(""), " ")
        s = s.replace(Regex(""), " ").trim()

        val tokens = s.split(*charArrayOf()).filter { it.isNotBlank() }
        // Collapse split letters from OCR: "i n d i a" -> "india"
        if (tokens.size in 2..4 && tokens.all { it.length == 1 }) {
            s = tokens.joinToString("")
        }
        return s
    }

    private fun similarity(a: String, b: String): Int {
        // An exact match returns 100 without any further scoring.
        if (a == b) return 100
        if (a.isBlank() || b.isBlank()) return 0

        val aTokens = a.split(*charArrayOf()).filter { it.isNotBlank() }
        val bTokens = b.split(*charArrayOf()).filter { it.isNotBlank() }

        // Contains inside phrase, e.g. "pak xx pakistan"
        if (a.contains(b) && b.length >= 3) {
            // For a candidate containing the alias, extra length costs points up to 12, with a
            // floor of 86. Alias "pakistan" inside "pak xx pakistan" (8 of 15 characters) scores
            // 98 − 7 = 91.
            val penalty = (a.length - b.length).coerceAtLeast(0).coerceAtMost(12)
            return (98 - penalty).coerceAtLeast(86)
        }

        val overlap = aTokens.toSet().intersect(bTokens.toSet()).size
        // Precision is the share of alias tokens found in the candidate and recall the share of
        // candidate tokens covered. The alias side is weighted 0.7, so a full alias hit amid extra
        // words still scores at least 70.
        val precision = if (bTokens.isEmpty()) 0.0 else overlap.toDouble() / bTokens.size.toDouble()
        val recall = if (aTokens.isEmpty()) 0.0 else overlap.toDouble() / aTokens.size.toDouble()
        val tokenF = (((0.7 * precision) + (0.3 * recall)) * 100).toInt()

        val edit = levenshtein(a, b)
        // A distance of 1 between "pakistn" and "pakistan" over a length of 8 gives (1 − 1/8) ×
        // 100 = 87.
        val editSim = ((1.0 - (edit.toDouble() / maxOf(a.length, b.length).toDouble())) * 100)
            .toInt().coerceIn(0, 100)

        // The better of the two measures wins, so a candidate only has to score well on one of
        // them.
        return maxOf(tokenF, editSim)
    }

    /**
     * Two rows are used in turn: prev holds the distances for the prefix of a done so far, and
     * curr is filled from it. Swapping them after each character keeps memory proportional to b's
     * length and leaves the answer in prev.
     */
    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length

        var prev = IntArray(b.length + 1) { it }
        var curr = IntArray(b.length + 1)
        for (i in a.indices) {
            curr[0] = i + 1
            for (j in b.indices) {
                val cost = if (a[i] == b[j]) 0 else 1
                // The three terms are deletion, insertion and substitution, with the last free
                // when the characters are equal.
                curr[j + 1] = minOf(curr[j] + 1, prev[j + 1] + 1, prev[j] + cost)
            }
            val tmp = prev
            prev = curr
            curr = tmp
        }
        return prev[b.length]
    }

    /**
     * Matched against whole tokens after sanitizeCandidate has normalized the input and removed
     * the field labels.
     */
    private val genderNoise = setOf(
        "", "", "", "male", "female", "", "woman", "gender",
        "", "transgender", "other"
    )

    // Field labels stripped from the candidate before matching.
    private val fieldNoise = listOf(
        "country of stay",
        "country of residence",
        "residence country",
        "stay country",
        "country",
        "nationality"
    )

    // Focused aliases for robust OCR variants.
    private val manualAliases: Map<String, Set<String>> = mapOf(
        "United Arab Emirates" to setOf(
            "", "", "united arab emirates", "united arab emirate",
            "united arab emrates", "united arab emirtes", "emirates"
        ),
        "Saudi Arabia" to setOf(
            "", "", "kingdom of saudi arabia", "saudi arabia", "saudi"
        ),
        "United Kingdom" to setOf(
            "", "", "united kingdom", "great britain", "britain", "england", "scotland", "wales", "northern ireland"
        ),
        "United States" to setOf(
            "", "", "", "", "", "", ""
        ),
        "Pakistan" to setOf("pakistan", ""),
        "Qatar" to setOf("qatar"),
        "Oman" to setOf("oman"),
        "Bahrain" to setOf("bahrain"),
        "" to setOf(""),
        "Canada" to setOf("canada"),
        "Australia" to setOf("australia"),
        "New Zealand" to setOf("new zealand"),
        "Malaysia" to setOf("malaysia"),
        "Singapore" to setOf("singapore"),
        "South Africa" to setOf("south africa"),
        "Germany" to setOf("germany", "deutschland"),
        "France" to setOf("france"),
        "Italy" to setOf("italy"),
        "Spain" to setOf("spain"),
        "Netherlands" to setOf("netherlands", "holland"),
        "Ireland" to setOf("ireland"),
        "Norway" to setOf("norway"),
        "Sweden" to setOf("sweden"),
        "Denmark" to setOf("denmark"),
        "Switzerland" to setOf("switzerland"),
        "T\u00fcrkiye" to setOf("turkiye", "turkey"),
        "China" to setOf("china", "pr china", "peoples republic of china"),
        "Japan" to setOf("japan"),
        "South Korea" to setOf("south korea", "republic of korea", "korea south")
    )
}

/*
 * Translates Urdu text, typically OCR output, into English with an ML Kit translator built once
 * per instance for Urdu to English. Input is normalized with CnicParser.normalizeOcrText, and text
 * with no Arabic-script characters returns an empty result without touching the model. Otherwise
 * the model is downloaded if needed, then each line is translated separately and the joined output
 * is normalized again. Any failure becomes a Result carrying the error message. close releases the
 * translator.
 */
package pk.brinozo.document

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.io.Closeable
import kotlinx.coroutines.tasks.await

class UrduEnglishTranslator : Closeable {
    private val translator: Translator = Translation.getClient(
        TranslatorOptions.Builder()
            .setSourceLanguage("ur")
            .setTargetLanguage("en")
            .build()
    )

    suspend fun translate(text: String): Result {
        val clean = CnicParser.normalizeOcrText(text)
        // Checking the script first avoids a model download for text that has no Urdu characters,
        // such as pure Latin text.
        if (clean.isBlank() || !containsUrdu(clean)) return Result("", translated = false)
        return runCatching {
            // Default DownloadConditions set no network or charging requirement.
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
            // Lines are translated one at a time, and blank lines or blank translations are
            // dropped, so three input lines with one empty give at most two output lines.
            val translatedLines = clean.lines()
                .mapNotNull { line -> line.trim().takeIf { it.isNotBlank() } }
                .mapNotNull { line -> translator.translate(line).await().trim().takeIf { it.isNotBlank() } }
            val output = translatedLines.joinToString(separator = "\n")
            // translated is true only when at least one line produced non-blank English.
            Result(CnicParser.normalizeOcrText(output), translated = output.isNotBlank())
        }.getOrElse { error ->
            Result("", translated = false, error = error.message ?: "Urdu translation model unavailable")
        }
    }

    override fun close() {
        translator.close()
    }

    // Arabic, Arabic Supplement and Arabic Presentation Forms A/B blocks
    private fun containsUrdu(value: String): Boolean = value.any { char ->
        char in '\u0600'..'\u06FF' || char in '\u0750'..'\u077F' ||
            char in '\uFB50'..'\uFDFF' || char in '\uFE70'..'\uFEFF'
    }

    data class Result(
        val english: String,
        val translated: Boolean,
        val error: String? = null
    )
}

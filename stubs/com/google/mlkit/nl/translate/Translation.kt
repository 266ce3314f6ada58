// Stand-in for ML Kit on-device translation (com.google.mlkit:translate, Android-only, not served here):
// no translation model can be had on this host, so the model download fails with a clear message and
// nothing is translated.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}

class TranslatorOptions private constructor(internal val source: String, internal val target: String) {
    class Builder {
        private var source = ""
        private var target = ""

        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    private val unavailable get() = "The ${options.source}->${options.target} translation model cannot be downloaded: on-device translation is not available on this host"

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(IllegalStateException(unavailable))

    fun translate(text: String): Task<String> = Tasks.forException(IllegalStateException(unavailable))

    override fun close() = Unit
}

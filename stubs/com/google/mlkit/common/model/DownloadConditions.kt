// Stand-in for ML Kit's DownloadConditions (Android-only, not served here): the conditions the app passes
// to the translation stand-in's model download.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

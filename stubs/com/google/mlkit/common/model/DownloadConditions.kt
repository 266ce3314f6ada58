// Stand-in for ML Kit's DownloadConditions (not on a public registry): the conditions the app passes
// to the translation stand-in's model download.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

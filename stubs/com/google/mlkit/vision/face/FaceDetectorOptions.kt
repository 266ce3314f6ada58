// Stand-in for ML Kit's FaceDetectorOptions (Android-only, not served here): the settings the app passes
// to the FaceDetection stand-in, with ML Kit's constant values.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
    internal val performanceMode: Int,
    internal val landmarkMode: Int,
    internal val classificationMode: Int,
    internal val minFaceSize: Float
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        /** Faces are not followed across frames here, so tracking changes nothing. */
        fun enableTracking() = this

        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, classificationMode, minFaceSize)
    }

    companion object {
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

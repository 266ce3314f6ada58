// Stand-in for ML Kit's Face and FaceLandmark (Android-only, not served here): one face found by the
// FaceDetection stand-in. Probabilities are null unless classification was asked for, landmarks
// absent unless landmarks were asked for, as in ML Kit.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect

class Face(
    val boundingBox: Rect,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val smilingProbability: Float?,
    private val landmarks: Map<Int, PointF> = emptyMap()
) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks[type]?.let { FaceLandmark(it) }
}

class FaceLandmark(val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val MOUTH_LEFT = 5
        const val NOSE_BASE = 6
        const val RIGHT_EYE = 10
        const val MOUTH_RIGHT = 11
    }
}

/*
 * Runs a face-liveness check by testing each ML Kit Face detection against a three-step challenge
 * sequence that is chosen when the engine is built. update() checks the current challenge, moves
 * to the next one after enough passing frames, and returns a LivenessProgress snapshot with the
 * next instruction. reset() restarts the same sequence. Blink detection keeps open and closed
 * flags across frames, and these flags are cleared each time the engine advances.
 */
package pk.brinozo.liveness

import com.google.mlkit.vision.face.Face
import java.security.SecureRandom

class BasicLivenessEngine {

    /**
     * Fixed for the engine's lifetime, so reset() replays this order rather than drawing a new
     * one.
     */
    private val sequence = newSequence()
    private var index = 0
    private var sawEyesOpen = false
    private var sawEyesClosed = false
    private var stableFrames = 0

    fun reset(): LivenessProgress {
        index = 0
        sawEyesOpen = false
        sawEyesClosed = false
        stableFrames = 0
        return snapshot("Keep your face inside the oval")
    }

    fun update(face: Face): LivenessProgress {
        if (index >= sequence.size) return snapshot("Liveness complete")
        val current = sequence[index]
        val done = when (current) {
            LivenessChallenge.BLINK -> checkBlink(face)
            // A yaw of at least 20 degrees counts as a left turn, and one of -20 or less counts as
            // a right turn.
            LivenessChallenge.TURN_LEFT -> (face.headEulerAngleY >= 20f)
            LivenessChallenge.TURN_RIGHT -> (face.headEulerAngleY <= -20f)
            // A missing smile probability is treated as 0, so this step cannot pass.
            LivenessChallenge.SMILE -> (face.smilingProbability ?: 0f) >= 0.72f
        }

        if (done) {
            stableFrames++
            // blink completes on the closed->open transition (it's momentary), other tasks
            // need a few stable frames to avoid jitter passing steps.
            val requiredStable = if (current == LivenessChallenge.BLINK) 1 else 3
            // For a turn or smile, three passing frames in a row advance the step, and any failing
            // frame between them sets the count back to 0.
            if (stableFrames >= requiredStable) {
                index++
                stableFrames = 0
                sawEyesOpen = false
                sawEyesClosed = false
            }
        } else if (current != LivenessChallenge.BLINK) {
            // reset stability streak if user strays off the requested pose
            stableFrames = 0
        }
        return if (index >= sequence.size) snapshot("Liveness complete") else snapshot(sequence[index].instruction)
    }

    /**
     * Needs eyes open, then closed, then open again. For example, 0.9/0.9, then 0.1/0.2, then
     * 0.8/0.7 returns true on the third frame. Values between the two thresholds leave the flags
     * unchanged.
     */
    private fun checkBlink(face: Face): Boolean {
        val l = face.leftEyeOpenProbability ?: return false
        val r = face.rightEyeOpenProbability ?: return false
        val eyesOpen = l > 0.65f && r > 0.65f
        val eyesClosed = l < 0.28f && r < 0.28f
        if (eyesOpen && !sawEyesClosed) sawEyesOpen = true
        if (sawEyesOpen && eyesClosed) sawEyesClosed = true
        return sawEyesOpen && sawEyesClosed && eyesOpen
    }

    private fun snapshot(hint: String) = LivenessProgress(
        current = sequence.getOrNull(index),
        completed = index,
        total = sequence.size,
        passed = index >= sequence.size,
        hint = hint
    )

    companion object {
        // A fresh, randomly ordered challenge sequence every session. Always 3 challenges,
        // and never the same order as the previous sequence.
        private val secureRandom = SecureRandom()
        // Shared by every engine in the process, so each new sequence is compared with the one the
        // previous engine drew.
        private var lastSignature: String? = null

        @Synchronized
        private fun newSequence(): List<LivenessChallenge> {
            // Makes up to 12 random draws and discards any candidate whose order matches the last
            // signature.
            repeat(12) {
                val turn = if (secureRandom.nextBoolean()) LivenessChallenge.TURN_LEFT else LivenessChallenge.TURN_RIGHT
                val candidate = listOf(LivenessChallenge.BLINK, turn, LivenessChallenge.SMILE)
                    .shuffled(kotlin.random.Random(secureRandom.nextLong()))
                val signature = candidate.joinToString(",") { it.name }
                if (signature != lastSignature) {
                    lastSignature = signature
                    return candidate
                }
            }
            // Used only if every draw repeated. first() cannot fail, because three distinct
            // signatures cannot all equal lastSignature.
            val fallback = listOf(
                listOf(LivenessChallenge.SMILE, LivenessChallenge.BLINK, LivenessChallenge.TURN_RIGHT),
                listOf(LivenessChallenge.BLINK, LivenessChallenge.TURN_LEFT, LivenessChallenge.SMILE),
                listOf(LivenessChallenge.TURN_RIGHT, LivenessChallenge.SMILE, LivenessChallenge.BLINK)
            ).first { it.joinToString(",") { c -> c.name } != lastSignature }
            lastSignature = fallback.joinToString(",") { it.name }
            return fallback
        }
    }
}

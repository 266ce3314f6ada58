/*
 * Drives BasicLivenessEngine with constructed faces. framesFor builds, for each challenge, the
 * frames that answer it. The first test follows whichever challenge the engine asks for next until
 * every one has passed. The second test checks that answers to a different challenge do not count,
 * and that a held pose broken by one neutral frame does not advance.
 */
package pk.brinozo.liveness

import android.graphics.Rect
import com.google.mlkit.vision.face.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BasicLivenessEngineTest {
    /**
     * The defaults give an open-eyed, front-facing, barely smiling face, and eyesOpen fills both
     * eye arguments.
     */
    private fun face(yaw: Float = 0f, eyesOpen: Float = 0.95f, smile: Float = 0.1f) =
        Face(Rect(100, 100, 300, 360), yaw, 0f, eyesOpen, eyesOpen, smile)

    private fun framesFor(challenge: LivenessChallenge) = when (challenge) {
        // A blink is open, closed, then open again; turns and smiles are a pose held for three
        // frames, with positive yaw used for a left turn.
        LivenessChallenge.BLINK -> listOf(face(), face(eyesOpen = 0.1f), face())
        LivenessChallenge.TURN_LEFT -> List(3) { face(yaw = 25f) }
        LivenessChallenge.TURN_RIGHT -> List(3) { face(yaw = -25f) }
        LivenessChallenge.SMILE -> List(3) { face(smile = 0.9f) }
    }

    @Test
    fun completesTheChallengesInTheOrderItAsks() {
        val engine = BasicLivenessEngine()
        // reset returns the first progress, which names the challenge to answer.
        var progress = engine.reset()
        val asked = mutableListOf<LivenessChallenge>()
        while (!progress.passed) {
            val current = progress.current!!
            asked += current
            framesFor(current).forEach { progress = engine.update(it) }
            // Each answered challenge must raise completed by exactly one.
            assertEquals(asked.size, progress.completed)
        }
        // Each run asks three challenges, with BLINK and SMILE among them; the order is left to
        // the engine.
        assertEquals(3, progress.total)
        assertTrue(asked.toString(), LivenessChallenge.BLINK in asked && LivenessChallenge.SMILE in asked)
        assertNull(progress.current)
        // Once finished, further frames keep returning the completion hint.
        assertEquals("Liveness complete", engine.update(face()).hint)
    }

    @Test
    fun rejectsAnswersGivenOutOfOrderAndBrokenStreaks() {
        val engine = BasicLivenessEngine()
        var progress = engine.reset()
        val first = progress.current!!
        // Feeds the frames for every other challenge while the first one is being asked; none of
        // them may count.
        LivenessChallenge.values().filter { it != first }.forEach { other -> framesFor(other).forEach { progress = engine.update(it) } }
        assertEquals(0, progress.completed)
        assertEquals(first.instruction, progress.hint)

        // Reach a held pose (turn or smile); straying from it once starts its count again.
        if (progress.current == LivenessChallenge.BLINK) {
            framesFor(LivenessChallenge.BLINK).forEach { progress = engine.update(it) }
        }
        val held = progress.current!!
        val done = progress.completed
        val pose = framesFor(held).first()
        // Two pose frames, one neutral frame, then two more: the break restarts the count, so
        // these four pose frames are not enough.
        listOf(pose, pose, face(), pose, pose).forEach { progress = engine.update(it) }
        assertEquals(done, progress.completed)
        // This third pose frame in a row completes the challenge, which shows a held pose needs
        // three consecutive frames.
        progress = engine.update(pose)
        assertEquals(done + 1, progress.completed)
        assertTrue(progress.current != held)
    }
}

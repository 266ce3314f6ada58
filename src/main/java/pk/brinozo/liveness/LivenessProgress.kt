/*
 * Immutable snapshot of challenge progress, returned after each engine call.
 */
package pk.brinozo.liveness

data class LivenessProgress(
    val current: LivenessChallenge?,
    val completed: Int,
    val total: Int,
    val passed: Boolean,
    val hint: String
)

package pk.brinozo.liveness

// Challenges combined into a randomized liveness sequence: a blink, a random
// turn direction, and a smile.
enum class LivenessChallenge(val instruction: String) {
    /**
     * The instruction text becomes the hint while this challenge is current.
     */
    BLINK("Blink once"),
    TURN_LEFT("Turn your head to YOUR left"),
    TURN_RIGHT("Turn your head to YOUR right"),
    SMILE("Smile")
}

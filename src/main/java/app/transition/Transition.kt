package app.transition

/**
 * A way in or out of the house: the character's animation and the animation the house door plays
 * with it (e.g. "open_home_in" / "open_home_out").
 */
data class Transition(val animation: String, val homeAnimation: String) {
    /**
     * In the pair, the character's animation comes first, then the door's.
     */
    constructor(pair: Pair<String, String>) : this(pair.first, pair.second)
}

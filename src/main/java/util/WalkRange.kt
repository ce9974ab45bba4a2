package util

/** The x range a walk level lets the animals walk in, in world units. */
class WalkRange(var min: Float, var max: Float) {
    /**
     * Both bounds are vars, so a range can be moved in place.
     */
    override fun toString(): String = "WalkRange($min, $max)"
}

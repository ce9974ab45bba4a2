package app.landscape

/** A spot of a walk level that leads on: where the animal goes from there. */
object TargetSpot {
    /** The transition (3: to the next level, 4: to the previous one) that a spot leads to. */
    class TargetSpotInfo(private val target: Int) {
        /**
         * Returns the transition number exactly as it was given at construction.
         */
        fun getTarget(): Int = target
    }
}

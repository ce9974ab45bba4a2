package app.core

import kotlin.random.Random

/**
 * Direction helpers of the village actors. A direction is 1 (facing left, towards smaller x) or
 * 2 (facing right); 3 and 4 are the special directions of a level transition (3 to the next
 * level, 4 to the previous one).
 */
object PlayerState {
    /**
     * sign and flip test only for 1, so every other value counts as right: sign(3) = 1 and flip(3)
     * = 1.
     */
    const val LEFT = 1
    /**
     * directionOf gives 2 for a zero distance as well.
     */
    const val RIGHT = 2
    const val TO_NEXT = 3
    const val TO_PREVIOUS = 4

    /** The x sign of a facing direction: -1 for 1 (left), 1 otherwise. */
    fun sign(direction: Int): Int = if (direction == LEFT) -1 else 1

    /** The opposite facing: 1 for 2 and 2 for 1. */
    fun flip(direction: Int): Int = if (direction == LEFT) RIGHT else LEFT

    /** The facing that moves along a signed x distance. */
    fun directionOf(dx: Float): Int = if (dx < 0f) LEFT else RIGHT

    /** True for the level-transition directions 3 and 4. */
    fun isSpecial(direction: Int): Boolean = direction == TO_NEXT || direction == TO_PREVIOUS

    /**
     * The view edge an animal facing this way enters from: the one behind it (1 the left edge, 2
     * the right edge), so edgeIndex(1) = 2.
     */
    fun edgeIndex(direction: Int): Int = flip(direction)

    /**
     * Other values still get a name, as "dir7" for 7.
     */
    fun getName(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        TO_NEXT -> "next"
        TO_PREVIOUS -> "previous"
        else -> "dir$direction"
    }

    /**
     * Drawn from the seeded source, so the same seed gives the same facings.
     */
    fun randomDirection(): Int = if (AppContext.random.nextBoolean()) LEFT else RIGHT

    /** Accepts the link targets of walk-level spots: only the transition directions. */
    val linkValidator = LinkValidator()

    class LinkValidator {
        fun check(target: Int): Boolean = isSpecial(target)
    }
}

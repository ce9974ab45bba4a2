package animal.task

/**
 * Sets a state of the actor: with a direction, its facing (applied to the display actor); with a
 * flag, whether the actor is enabled.
 */
class SetStateAction private constructor(private val direction: Int?, private val flag: Boolean?) : AnimalTask() {

    /**
     * Exactly one of direction and flag is set, by the constructor used.
     */
    constructor(direction: Int) : this(direction, null)

    constructor(flag: Boolean) : this(null, flag)

    override val name get() = if (direction != null) "setDirection($direction)" else "setState($flag)"

    override fun start() {
        val actor = actor()
        if (direction != null) {
            actor.direction = direction
            // applyDirection puts the new facing on the display actor.
            actor.applyDirection()
        }
        if (flag != null) actor.enabled = flag
        finish()
    }
}

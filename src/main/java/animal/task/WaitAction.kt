/*
 * Sums each frame's dt as milliseconds and finishes once it reaches delayMs; zero or negative
 * delays finish in start without waiting a frame.
 */
package animal.task

/** Waits [delayMs] milliseconds. */
open class WaitAction(private val delayMs: Int) : AnimalTask() {
    private var elapsedMs = 0f

    override val name: String
        get() = "wait($delayMs)"

    override fun start() {
        elapsedMs = 0f
        if (delayMs <= 0) finish()
    }

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        if (elapsedMs >= delayMs) finish()
    }
}

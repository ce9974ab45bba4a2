package animal.task

/**
 * A task that lasts [duration] milliseconds; subclasses start their clips in [enter].
 */
open class TimedSpineAction(private val duration: Int) : AnimalTask() {
    private var elapsedMs = 0f

    override fun start() {
        elapsedMs = 0f
        enter()
        // A zero or negative duration ends right after enter, with no update.
        if (duration <= 0) finish()
    }

    /** Starts the subclass's clips, after the timer is reset and before a zero duration ends the task. */
    open fun enter() {
    }

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        // dt is in seconds, duration in milliseconds.
        if (elapsedMs >= duration) finish()
    }
}

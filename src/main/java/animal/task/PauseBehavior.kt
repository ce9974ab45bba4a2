package animal.task

import app.character.ActorController

/** A short stop on the way (at the door before going out or home): the actor stands for a moment. */
open class PauseBehavior(private val durationMs: Int = 1000) : AnimalTask() {
    private var elapsedMs = 0f

    override val name get() = "pauseBehavior($durationMs)"

    override fun start() {
        elapsedMs = 0f
        actor().stopMoving()
        // Stops first, then idles on track 0 (looping) for durationMs.
        actor().playOnTrack(0, ActorController.IDLE_ANIMATION, true)
    }

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        // dt is in seconds, elapsedMs in milliseconds.
        if (elapsedMs >= durationMs) finish()
    }
}

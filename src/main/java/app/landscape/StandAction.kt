package app.landscape

import animal.task.AnimalTask

/** The actor stands still for a moment (inside the house before it runs out). */
class StandAction(private val durationMs: Int = 500) : AnimalTask() {
    private var elapsedMs = 0f

    override fun describe(): String = "stand($durationMs)"

    override fun start() {
        elapsedMs = 0f
        actor().stopMoving()
    }

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        if (elapsedMs >= durationMs) finish()
    }
}

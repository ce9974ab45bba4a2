package animal.task

import app.core.PlayerState
import rs.lib.mp.geom.Point2D

/**
 * Lets the clip on track 0 play to the end of its cycle before the next command, the actor going
 * on at its pace meanwhile, so a gait change or a stop falls on a cycle boundary. Not looping, it
 * waits for the clip to complete.
 */
class IdleTask : AnimalTask() {
    private var looping = false

    override val name get() = "idle(looping=$looping)"

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    override fun start() {
        if (actor().tracks[0] == null) finish()
    }

    override fun update(dt: Float) {
        val actor = actor()
        val entry = actor.tracks[0]
        if (entry == null) {
            finish()
            return
        }
        // Keeps the actor going in its facing direction, at the speed of the clip, while it waits.
        val strength = actor.forceForSpeed(actor.getCurrentTurnRate())
        actor.applyForce(Point2D(PlayerState.sign(actor.direction) * strength, 0f), actor.dampening, dt)
        // A looping clip ends at a cycle boundary (cycleEnded); a one-shot clip ends when it
        // completes.
        val done = if (looping) MoveAction.cycleEnded(entry.trackTime, entry.trackDuration, dt) else entry.isComplete
        if (done) finish()
    }
}

package animal.task

import app.core.PlayerState
import rs.lib.mp.geom.Point2D

/**
 * The stop at the end of a walk: plays the gait's stop clip (or its end clip) while the actor goes
 * on toward [targetX] at the pace the clip gives, and ends with the clip. [fraction] plays only
 * the last part of the clip; [exact] puts the actor on [targetX] at the end.
 */
class PaceTask(private val exact: Boolean, private val targetX: Float, private val fraction: Float = 1f) : AnimalTask() {

    override val name get() = "pace(x=$targetX, exact=$exact, fraction=$fraction)"

    override fun start() {
        val actor = actor()
        var anim = actor.baseAnimation + "/stop"
        // Falls back to the end clip when the gait has no stop clip.
        if (!actor.spine.state.hasAnimation(anim)) anim = actor.baseAnimation + "/end"
        val entry = actor.playOnTrack(0, anim, false)
        // No clip could be played: the actor is placed and stopped at once.
        if (entry == null) {
            arrive()
            return
        }
        // fraction is clamped to 0..1. Fraction 0.25 of a 2.0 s clip starts it at 1.5 s.
        if (fraction < 1f) entry.trackTime = entry.trackDuration * (1f - fraction.coerceIn(0f, 1f))
    }

    override fun update(dt: Float) {
        val actor = actor()
        val entry = actor.tracks[0]
        if (entry == null || entry.isComplete) {
            arrive()
            return
        }
        val dx = targetX - actor.getRelativeOffset().coords()[0]
        // Pushes only while targetX lies ahead in the facing direction; past it there is no push.
        val speed = if (dx * PlayerState.sign(actor.direction) > 0f) actor.getCurrentTurnRate() else 0f
        actor.applyForce(Point2D(PlayerState.sign(actor.direction) * actor.forceForSpeed(speed), 0f), actor.dampening, dt)
    }

    private fun arrive() {
        val actor = actor()
        if (exact) {
            val pos = actor.getRelativeOffset()
            actor.setRelativeOffset(Point2D(targetX, pos.coords()[1]))
        }
        actor.stopMoving()
        finish()
    }
}

/*
 * Positions the actor 120 units left of waypoint 8, turns it right, makes it visible and starts a
 * one-shot catch animation on track 0; onSetup queues no commands.
 */
package app.cat.behavior

import app.core.PlayerState
import rs.lib.mp.gl.actor.Actor

/**
 * Places the cat at the tree and starts the bird catching animation.
 */
class CatchBirdBehavior(actor: Actor) : CatScript(actor) {
    init {
        debugLog = true
    }

    override fun onSetup() {

    }

    override fun onStart5() {
        activate()
        val p = waypoints.getWaypoint(8).getPosition()
        actor.worldX = p.toArray()[0] - 120
        actor.worldZ = p.toArray()[1]

        actor.direction = PlayerState.RIGHT
        setDirection(PlayerState.RIGHT)
        applyDirection()
        actor.isVisible = true
        val e = checkNotNull(setAnimation(0, "scene/tree/up_catch_bird", false, false))
        // 120 / 30f evaluates to 4, so playback starts four seconds into the animation;
        // checkNotNull throws if setAnimation returned null.
        e.trackTime = 120 / 30f
    }
}

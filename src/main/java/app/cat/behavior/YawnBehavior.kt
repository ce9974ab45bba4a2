/*
 * At start, places the actor 100 left of waypoint 23 and 300 further along Z, faces it left and
 * shows it. Setup queues a single yawn AnimAction.
 */
package app.cat.behavior

import animal.task.AnimAction
import app.core.PlayerState
import rs.lib.mp.gl.actor.Actor

/**
 * A small, simple behavior: The cat yawns in profile.
 */
class YawnBehavior(actor: Actor) : CatScript(actor) {
    init {
        debugLog = true
    }

    override fun onSetup() {
        val name = "idle/yawns_in_profile"
        addCmd(AnimAction(name, true))
    }

    override fun onStart5() {
        activate()
        val p = waypoints.getWaypoint(23).getPosition()
        actor.worldX = p.toArray()[0] - 100
        actor.worldZ = p.toArray()[1] + 300

        actor.direction = PlayerState.LEFT
        setDirection(actor.direction)
        applyDirection()
        actor.isVisible = true
    }


}

package app.cat.behavior

import animal.task.AnimAction
import rs.lib.mp.gl.actor.Actor

/**
 * The cat in winter: it sits on the doorstep beside the home door (waypoint 2) and looks at the
 * snow.
 */
class WinterBehavior(actor: Actor) : CatScript(actor) {
    init {
        debugLog = true
    }

    override fun onSetup() {
        addCmd(AnimAction("sit/start"))
        addCmd(AnimAction("sit/default", true))
    }

    override fun onStart5() {
        activate()
        // Places the cat 60 right of waypoint 2, facing direction 1, and makes it visible.
        val p = waypoints.getWaypoint(2).getPosition()
        actor.worldX = p.toArray()[0] + 60
        actor.worldZ = p.toArray()[1]

        actor.direction = 1
        setDirection(actor.direction)
        applyDirection()
        actor.isVisible = true
    }
}

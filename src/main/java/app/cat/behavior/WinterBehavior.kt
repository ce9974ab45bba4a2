package app.cat.behavior

import animal.task.AnimAction
import animal.task.DuckHopAction
import app.core.PlayerState
import rs.lib.mp.gl.actor.Actor

/**
 * The cat in winter: it sits on the doorstep beside the home door (waypoint 2) and looks at the
 * snow.
 */
class WinterBehavior(actor: Actor) : CatScript(actor) {
    init {
        debugLog = true
    }

    private var seated = false

    /** Sit loops left before the cat gets up: the behaviour then ends and IdleActor's idle cycle takes over. */
    private var sitsLeft = SIT_LOOPS

    override fun onSetup() {
        // sit/start is queued only on the first setup.
        if (!seated) {
            seated = true
            addCmd(AnimAction("sit/start"))
        }
        // Each setup queues one sit loop until SIT_LOOPS are used up; AnimAction ends each after
        // one play-through.
        if (sitsLeft > 0) {
            sitsLeft--
            addCmd(AnimAction("sit/default", true))
            return
        }
        // With the loops spent, the cat stands up and the script ends.
        addCmd(AnimAction("sit/end"))
        addCmd(DuckHopAction())
    }

    companion object {
        const val SIT_LOOPS = 5
    }

    override fun onStart5() {
        activate()
        // Places the cat 60 right of waypoint 2, facing direction 1, and makes it visible.
        val p = waypoints.getWaypoint(2).getPosition()
        actor.worldX = p.toArray()[0] + 60
        actor.worldZ = p.toArray()[1]

        actor.direction = PlayerState.LEFT
        setDirection(actor.direction)
        applyDirection()
        actor.isVisible = true
    }
}

/*
 * Brings the dog in running. It is placed at waypoint 24's depth and 40 units left of where the
 * global origin falls in its container. After delayMs it runs to waypoint 22.
 */
package actor.bench

import animal.task.AnimateBehavior
import animal.task.MoveAction
import app.landscape.VillageActor
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor

class RunInBehavior(actor: Actor, private val delayMs: Long) : DogActor(actor) {

    /**
     * Left empty because all commands are queued once, in onStart.
     */
    override fun onSetup() {
    }

    override fun onStart() {
        activate()
        val local = Point2D(0.0F, 0.0F)
        val seatPoint = getWaypoints().get(24)
        val seatLocal = seatPoint.getPosition()
        body.worldZ = seatLocal.getValues()[1]

        // Global origin expressed in the container's local coordinates
        val targetPoint = getContainer().globalToLocal(local, local)
        val globalX = targetPoint.getValues()[0]
        val startX = globalX - 40.0F

        body.screenX = startX
        setDirection(2)
        resetPose()
        addDelayCmd(delayMs)
        addCmd(AnimateBehavior("run"))
        addCmd(MoveAction(22, MoveAction.MoveMode.MOVE))
        setInertiaMode(VillageActor.InertiaMode.NO_INERTIA)
    }
}

/*
 * Queues a walk along X toward the target. If the distance is over 250 and a random idle distance
 * is shorter, only that part is walked, and a logging callback and a TrackIdleBehavior follow.
 * Otherwise it queues one GoTask to the target and a DuckHopAction. onStart5 records the start
 * point, and interpolateZ keeps intermediate points on the line from start to target.
 */
package app.cat.behavior

import animal.task.DuckHopAction
import animal.task.GoTask
import app.core.PlayerState
import app.landscape.VillageActor
import app.log.Log
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.geom.Point2D
import rs.lib.mp.script.Script
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

/**
 * This behavior causes a cat to walk from the current location to the given target.
 *
 * Over long distances the cat stops on the way to play idle animations.
 */

class WalkToBehavior(actor: Actor, private val targetX: Float, targetZ: Float) : CatScript(actor) {

    /**
     * A NaN target Z falls back to the actor's Z at construction, so the walk stays level.
     */
    private val targetZ = if (targetZ.isNaN()) actor.worldZ else targetZ
    private var reverse = false
    private var faceForward = true
    private var startX = Float.NaN
    private var startZ = Float.NaN
    /**
     * Only read in the shown code, so maxIdleDistance is always 200 / 0.1 = 2000.
     */
    private var step = .1f

    constructor(actor: Actor, v: Point2D): this(actor, v.toArray()[0], v.toArray()[1])

    /**
     * Walks the given distance toward the target.
     */
    private fun walkForward(distance: Float) {
        // The sign of the direction to the target turns distance into a step left or right.
        val x = actor.worldX + distance * PlayerState.sign(PlayerState.directionOf(targetX - actor.worldX))
        val z = interpolateZ(x)
        val task = GoTask(Point2D(x, z))
        task.setWaitCycle(true)
        task.setStop(true)
        addCmd(task)
    }

    private fun walkToTarget() {
        val task = GoTask(Point2D(targetX, targetZ))
        task.setWaitCycle(faceForward)
        task.setExact(reverse)
        addCmd(task)
    }

    private fun interpolateZ(x: Float): Float {
        val z0 = startZ
        val z1 = targetZ
        // Equal Z values return early, which also avoids dividing when target X equals start X.
        if (z0 == z1) return z0
        // Example: start (0, 100), target (1000, 300), x = 400 gives 100 + 400 * 200 / 1000 = 180.
        return z0 + (x - startX) * (z1-z0)/(targetX - startX)
    }

    override fun onSetup() {
        // This local is the actor's X at setup and shadows the field set in onStart5.
        val startX = actor.worldX
        val MIN_IDLE_DEC = 50f
        val MAX_IDLE_INC = 200f

        if (abs(targetX - startX) > 250f) {
            // With step at 0.1 this is 200/0.1 = 2000, so idleDistance falls between 50 and
            // 2000.
            val maxIdleDistance = if (step > .01) MAX_IDLE_INC/step else 1000f
            // idleDistance falls between 50 and 2000. With a target 800 away and idleDistance 600,
            // the cat walks 600 and then idles; with idleDistance 900, it walks straight to the
            // target.
            val idleDistance = MIN_IDLE_DEC + max(0f, (maxIdleDistance - MIN_IDLE_DEC))*Random.nextFloat()
            if (idleDistance < abs(targetX - startX)) {
                walkForward(idleDistance)
                addCallbackCmd { logDistanceOutOfRange(this, startX, MAX_IDLE_INC, this) }
                addScriptCmd(TrackIdleBehavior(spineActor))
                return
            }
        }

        walkToTarget()
        addCmd(DuckHopAction())
    }

    override fun onExit() {
    }

    companion object {

        /**
         * Logs when the target lies behind the current walking direction.
         */
        private fun logDistanceOutOfRange(s: WalkToBehavior, startX: Float, MAX_IDLE_INC: Float, script: Script) {
            // Logs an error when the target lies on the opposite side of the script's direction.
            if ((s.targetX - startX)*PlayerState.sign(s.direction) < 0) {
                Log.setCustomKey("distance", s.targetX - startX)
                Log.setCustomKey("MAX_IDLE_INC", MAX_IDLE_INC)
                Log.error("chill out of range")
            }
        }
    }

    override fun onStart5() {
        setInertiaMode(VillageActor.InertiaMode.NO_INERTIA)
        startX = actor.worldX
        startZ = actor.worldZ
    }
}

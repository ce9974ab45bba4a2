/*
 * Sets up a pair of flags on the animal's path, taking the left flag and the depth from waypoint
 * node 5 and placing the right flag range units further along x. addFlags must run before
 * removeFlags or update, since both flags are lateinit and are only set there. Subclasses give
 * update, which queues the animal's run between the flags.
 */
package animal.flags

import app.landscape.FlagActor
import rs.lib.mp.geom.Point2D
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class FlagPair {
    protected lateinit var leftFlag: LandscapeActor
    protected lateinit var rightFlag: LandscapeActor
    protected val flagY: Float
    val script: ScriptAnimal

    var range: Float = 500f
    protected var startX: Float = 0f
        protected set

    constructor(script: ScriptAnimal) {
        this.script = script
        this.flagY = script.waypoints.getNode(5).position.getCoords()[1]
        this.startX = script.waypoints.getNode(5).position.getCoords()[0]
    }

    /**
     * Read on each access, so changing range or startX later moves where the right flag goes the
     * next time addFlags runs.
     */
    protected val endX: Float
        get() = startX + range

    open fun removeFlags() {
        script.spineActor.setBHUDVisible(false)
        if (leftFlag.parent != null) {
            script.container.removeChild(leftFlag)
            script.container.removeChild(rightFlag)
        }
    }

    open fun addFlags() {
        script.spineActor.setBHUDVisible(true)
        // The flags sit one unit deeper than the animal, which is set down at the left flag.
        val y = flagY + 1f
        leftFlag = FlagActor(script.landscape).also {
            it.setWorldPositionXZ(Point2D(startX, y))
            script.container.addChild(it)
        }
        rightFlag = FlagActor(script.landscape).also {
            it.setWorldPositionXZ(Point2D(endX, y))
            script.container.addChild(it)
        }
        script.body.setWorldPositionXZ(Point2D(startX, flagY))
        script.setDirection(2)
        script.applyDirection()
    }

    abstract fun update()
}

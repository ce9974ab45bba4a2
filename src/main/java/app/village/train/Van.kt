package app.village.train

import rs.lib.mp.geom.Point2D
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PointerEvent

/**
 * One van of a [Train], a display node inside the train's container. The train places it at the
 * sum of the lengths before it ([x] on [prepare]); [updateDirection] then puts it on the side of
 * the train's head where the train extends: to the right for direction 1, to the left for 2.
 */
open class Van(val train: Train, name: String, val vanLength: Float, val vanHeight: Float) : Container() {
    /** Distance from the train's head to the near end of this van, fixed by [prepare]. */
    var offset = 0f
        private set

    init {
        this.name = name
    }

    /**
     * Takes the position the train gave as the van's distance from the head, and places the van
     * for the train's current direction.
     */
    open fun prepare() {
        // Call this after the train has set x to the head distance; once updateDirection runs, x
        // no longer holds that distance.
        offset = x
        updateDirection()
    }

    /** Direction 1: the van spans [offset, offset + length]; direction 2: the mirror of that. */
    open fun updateDirection() {
        // For example, offset 300 and length 260 give x 300 for direction 1 and -560 for direction
        // 2.
        x = if (train.direction == 2) -offset - vanLength else offset
    }

    /** The van stands on the rail (local y 0) and spans its length and height above it. */
    fun globalHitTest(globalX: Float, globalY: Float): Boolean {
        val p = globalToLocal(Point2D(globalX, globalY))
        // Local y 0 is the rail and up is negative, so the van covers 0..length by -height..0.
        return p.x in 0f..vanLength && p.y in -vanHeight..0f
    }

    /** Called while the pointer moves over this van; a plain van does not react. */
    open fun motion(e: PointerEvent) {
    }
}

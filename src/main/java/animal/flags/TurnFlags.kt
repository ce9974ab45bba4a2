/*
 * Lays out a short flag course, 200 units long. Each update sets the animal down up to 100 units
 * behind the flag it faces, walks it to that flag with an exact stop, waits 500, then flips its
 * facing.
 */
package animal.flags

import animal.task.GoTask
import app.core.PlayerState
import rs.lib.mp.geom.Point2D
import kotlin.random.Random

class TurnFlags(script: ScriptAnimal) : FlagPair(script) {

    private val delayed = true

    init {
        // a bit shorter than default
        range = 200f
    }

    override fun update() {
        val flagX = if (script.direction == PlayerState.RIGHT) endX else startX
        // The offset has the opposite sign to the facing, so the animal always starts short of the
        // flag and walks toward it.
        script.spineActor.setWorldPositionXZ(Point2D(flagX - PlayerState.sign(script.direction) * Random.nextFloat() * 100, flagY))

        val flagTask = GoTask(Point2D(flagX, flagY)).also {
            it.setExact(true)
            it.setStop(true)
        }
        script.addCmd(flagTask)
        if (delayed) {
            script.addDelayCmd(500)
        }
        script.addCallbackCmd {
            script.setDirection(PlayerState.flip(script.direction))
            script.applyDirection()
        }
    }
}

/*
 * Builds a flag course that runs then walks: update sends the animal from the flag behind it to
 * the far flag, changing gait on the way, and queues a turn at the end.
 */
package animal.flags

import animal.task.AnimateBehavior
import animal.task.GoTask
import app.core.PlayerState
import rs.lib.mp.geom.Point2D
import kotlin.random.Random

class RunWalkFlags(script: ScriptAnimal) : FlagPair(script) {

    init {
        // With node 5 at x = 1000, the flags land at 800 and 1500.
        startX = startX - 200f
        range = 700f
    }

    override fun update() {
        if (script.direction == PlayerState.RIGHT) {
            // Only the right flag is jittered, by 0 to 40 units; the targets below use x and
            // range, not this flag.
            rightFlag.setWorldX(endX + 40 * Random.nextFloat())
        }
        // x is the flag behind the animal and d its facing sign, so with x = 800, d = 1 and range
        // 700 the stops are 887.5, 1237.5 and 1500.
        val x = (if (script.direction == PlayerState.RIGHT) leftFlag else rightFlag).getWorldX()
        val d = PlayerState.sign(script.direction)

        val flagTask1 = GoTask(Point2D(x + d * range * 1f / 8f, flagY))
        flagTask1.setWaitCycle(true)
        script.addCmd(flagTask1)
        // Each gait change is queued after a GoTask, so it runs from the 1/8 point to the 5/8
        // point and walks from there on.
        script.addCmd(AnimateBehavior("run"))

        val flagTask2 = GoTask(Point2D(x + d * range * 5f / 8f, flagY))
        flagTask2.setWaitCycle(true)
        script.addCmd(flagTask2)
        script.addCmd(AnimateBehavior("walk"))

        val flagTask3 = GoTask(Point2D(x + d * range * 8f / 8f, flagY))
        flagTask3.setWaitCycle(true)
        script.addCmd(flagTask3)
        script.addCmd(script.TurnAction(PlayerState.flip(script.direction)))
    }
}

/*
 * Bench behavior used while grandma_bench is active. It places the cat at depth 34 on one of two
 * spots within 0 to 97.5 units and loops an idle yawn script there.
 */
package app.cat.behavior

import animal.flags.ScriptAnimalBehavior
import app.landscape.SpotLayout
import app.village.walk.WalkLevel
import rs.lib.mp.script.Script

class GrandmaBenchSpot(script: ScriptCat) : ScriptAnimalBehavior(script, WalkLevel.LevelType.BENCH) {
    init {
        z = 34
        xo = 40f
        range = arrayOf(0f, 65f + 32.5f)
        y = 1
        spots = arrayOf(SpotLayout.Spot(1), SpotLayout.Spot(3))
        randomStart = true
        setLoop(true)
    }

    override fun isAvailable(): Boolean {
        return script.eventBus.isActive("grandma_bench")
    }

    override fun createTask(): Script {
        return IdleYawnBehavior(script.getSpineActor())
    }
}

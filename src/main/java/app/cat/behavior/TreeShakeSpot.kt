/*
 * Tree behavior that loops TreeShakeBehavior at one of two spots, at depth 8 within −132 to −10
 * units. isAvailable is always true, so ScriptCat gates it by chance, by the tree_shake event and
 * by canStart.
 */
package app.cat.behavior

import animal.flags.ScriptAnimalBehavior
import app.landscape.SpotLayout
import app.village.walk.WalkLevel
import rs.lib.mp.script.Script

class TreeShakeSpot(script: ScriptCat) : ScriptAnimalBehavior(script, WalkLevel.LevelType.TREE) {
    init {
        z = 8
        xo = -1f
        range = arrayOf(-72f - 60f, -10f)
        spots = arrayOf(SpotLayout.Spot(1, 2), SpotLayout.Spot(2, 1))
        randomStart = true
        setLoop(true)
    }

    override fun isAvailable(): Boolean = true

    override fun createTask(): Script = TreeShakeBehavior(script.getSpineActor())
}

/*
 * Fishing behavior under the tree, available only while the fishing event is active, which loops
 * FishingBehavior at a single spot. The season sets the placement. In winter the x offset is −42
 * and the range −130 to 0; otherwise they are −10 and −140 to 0.
 */
package app.cat.behavior

import animal.flags.ScriptAnimalBehavior
import app.landscape.SpotLayout
import app.village.walk.WalkLevel
import rs.lib.mp.script.Script

class TreeSpot(script: ScriptCat) : ScriptAnimalBehavior(script, WalkLevel.LevelType.TREE) {
    init {
        // Read once per construction. ScriptCat builds a new TreeSpot on each choice, so placement
        // follows the current season.
        val season = script.villageLandscape.context.model.moment.getSeasonId()
        z = 18
        xo = if (season == "winter") -42f else -10f
        range = if (season == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f)
        y = 2
        spots = arrayOf(SpotLayout.Spot(1))
        randomStart = true
        setLoop(true)
    }

    override fun isAvailable(): Boolean {
        return script.eventBus.isActive("fishing")
    }

    override fun createTask(): Script {
        return FishingBehavior(script.getSpineActor())
    }
}

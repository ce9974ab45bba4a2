/*
 * Bench behavior that sends the cat to drink at the milk tray. It loops DrinkMilkBehavior at one
 * of three spots, with its x offset taken from the tray placement. It is available only while the
 * tray is placed and not taken.
 */
package app.cat.behavior

import animal.flags.ScriptAnimalBehavior
import app.landscape.MilkTray
import app.landscape.SpotLayout
import app.village.walk.WalkLevel
import rs.lib.mp.script.Script

class MilkBowlSpot(script: ScriptCat) : ScriptAnimalBehavior(script, WalkLevel.LevelType.BENCH) {
    init {
        z = 2
        xo = MilkTray.placement().offsets()[1]
        range = arrayOf(2f, 86f + 2f)
        spots = arrayOf(SpotLayout.Spot(1), SpotLayout.Spot(2), SpotLayout.Spot(3, 2))
        randomStart = true
        setLoop(true)
        setFlag(true)
    }

    /**
     * Read anew on every access, so availability follows the tray's current state.
     */
    private val tray: MilkTray
        get() = script.rootScene.getMilkTray()

    override fun isAvailable(): Boolean = tray.isPlaced() && !tray.isTaken()

    override fun createTask(): Script = DrinkMilkBehavior(script.getSpineActor())
}

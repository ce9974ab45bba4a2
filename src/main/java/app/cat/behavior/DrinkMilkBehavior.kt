/*
 * Runs one visit of the cat drinking milk from a saucer. The first pass plays the start animation,
 * and also the end animation and a glance if the saucer holds no milk. Later setup passes either
 * hop away or queue one randomly chosen loop that may drain the milk level frame by frame. The
 * drinking flag on the shared DrinkState is set at start and cleared at finish, so a second visit
 * cannot overlap one still running.
 */
package app.cat.behavior

import animal.task.AnimAction
import animal.task.DuckHopAction
import rs.lib.mp.gl.actor.Actor
import app.util.NameGenerator
import app.config.GameConfig
import app.core.PlayerState
import app.game.GameState
import app.landscape.DrinkState
import app.time.Clock

class DrinkMilkBehavior(actor: Actor) : CatScript(actor) {

    companion object {
        private val loopAnimations = NameGenerator.makeSequence("scene/drink_milk/loop", 3, 1)
    }

    private val milkDrainDivisor: Int

    init {
        milkDrainDivisor = 10
        hideOnFinish = false
    }

    private val drinkState: DrinkState
        get() = rootScene.getDrinkState()

    override fun onSetup() {
        // With no milk, the cat hops away without playing any drinking animation.
        if (!drinkState.hasMilk()) {
            addCmd(DuckHopAction())
            return
        }
        if (GameConfig.testMode) {
            drinkState.setMilkLevel(0f)
        }
        // Test mode empties the saucer first, so it always takes this branch and plays the end
        // animation.
        if (drinkState.getMilkLevel() <= 0f) {
            addPlayAnimationCmd("scene/drink_milk/end")
            addCmd(DuckHopAction())
            return
        }

        // Pick a random loop animation.
        val ri = GameState.nextInt(loopAnimations.size)
        val loopAnim = loopAnimations[ri]

        // Every loop but the second one drains the milk.
        val drainMilk = ri != 1
        // DrinkMilkTrack reads milkDrainDivisor through its enclosing instance, which is why it is
        // an inner class.
        addCmd(DrinkMilkTrack(loopAnim, drainMilk))
    }

    override fun onFinish() {
        // Facing left gives dy of -1 and otherwise +1, so the cat's depth differs from the -1 used
        // while drinking.
        val dy = (if (direction == PlayerState.LEFT) -1 else 1).toFloat()
        val playerY = getWaypoints().getNode(2).position.values()[1]
        val yPlayerPos = DrinkState.getOffset().values()[1]
        catActor.setWorldZ(playerY + yPlayerPos + dy)
        // Clearing the flag here lets the check in onStart pass on the next visit.
        drinkState.setCatDrinking(false)
        catController.setMilkTime(Clock.now())
    }

    override fun onStart() {
        // Throws IllegalStateException if another drinking visit never finished.
        check(!drinkState.isCatDrinking())

        // Entering a state of drinking milk
        drinkState.setCatDrinking(true)
        val playerY = getWaypoints().getNode(2).position.values()[1]
        val yPlayerPos = DrinkState.getOffset().values()[1]
        catActor.setWorldZ(playerY + yPlayerPos - 1)
        spine.state.setEmptyAnimations(0f) // Clear all animation tracks
        if (drinkState.hasMilk()) {
            // There is milk to drink
            addPlayAnimationCmd("scene/drink_milk/start")
        } else {
            addPlayAnimationCmd("scene/drink_milk/start")
            addPlayAnimationCmd("scene/drink_milk/end")

            // Look at the face or around, at random
            val trackName = if (GameState.nextFloat() < 0.5f) "walk/track/look_face" else "walk/track/look_around"
            addPlayAnimationCmd(trackName)
        }
    }

    inner class DrinkMilkTrack(name: String, private val drainMilk: Boolean) : AnimAction(name) {
        override fun update(dt: Float) {
            super.update(dt)

            // decrease milk in the saucer
            if (drainMilk) {
                // The saucer loses baseScale/10 over one full play of the track; for example, with
                // baseScale 1, a 2 s track and dt 0.1, dScale is 0.05 and the level drops by 0.005
                // per frame.
                val dScale = baseScale * dt / checkNotNull(
                    tracks[0]
                ).trackDuration
                val drinkState = rootScene.getDrinkState()
                drinkState.setMilkLevel(drinkState.getMilkLevel() - dScale / milkDrainDivisor)
            }
        }
    }
}

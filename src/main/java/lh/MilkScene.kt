package lh

import animal.task.AnimAction
import app.character.ActorController
import app.character.BaseScene
import app.event.EventBus
import app.landscape.VillageActor
import ih.ScriptSequence
import rs.lib.mp.gl.actor.Actor
import app.core.PlayerState

/**
 * Grandma milks the cow: the cow stands in the yard behind the bench (node 13), grandma comes out
 * of the house and walks to it (the variant "instant_milk" starts her at the cow), milks it, then
 * carries the milk to the tray beside the home door (node 2), fills the saucer and goes back in.
 * The tray stays filled ("milk_bowl" stays on) for the cat.
 *
 * The cow's part runs in the cow's own script sequence, when the cow has one.
 */
class MilkScene(controller: ActorController, actor: Actor, id: String) : BaseScene(id, controller, actor, 0) {
    var variant: String? = null
        private set

    fun setVariant(value: String) {
        variant = value
    }

    override fun play() {
        val cow = rootScene.cowActor
        // The cow part is built even when the cow has no ScriptSequence. It is then never run, and
        // setting milked has no effect.
        val cowPart = CowMilking(cow)
        (cow.script as? ScriptSequence)?.add(cowPart)
        if (variant == "instant_milk") {
            direction = PlayerState.RIGHT
            // The negative offset puts her GRANDMA_OFFSET units left of the cow.
            moveToNode(MILK_NODE, -GRANDMA_OFFSET, 0f)
            activate()
            applyDirection()
        } else {
            leaveHome()
            addMoveCmd(MILK_NODE, -GRANDMA_OFFSET, 0f)
        }
        addCmd(AnimAction("milk/start"))
        // Three loops between the start and end clips.
        for (i in 0 until MILK_LOOPS) {
            addCmd(AnimAction("milk/loop"))
        }
        addCmd(AnimAction("milk/end"))
        // From its next onSetup on, the cow chews instead of standing for milking.
        addCallbackCmd { cowPart.milked = true }
        addMoveCmd(HOME_NODE, 0f, 0f)
        addCmd(AnimAction("milk/pour"))
        addCallbackCmd { fillTray() }
        // Cleared only after the tray is filled.
        addCmd(VillageActor.ClearAction())
    }

    /** Puts the filled tray beside the home door, for the cat. */
    private fun fillTray() {
        val tray = rootScene.getMilkTray()
        tray.place()
        tray.fill()
        // Persistent, so a cat that arrives later still sees the milk.
        eventBus.dispatch(EventBus.GameEvent("milk_bowl", this, persistent = true))
    }

    /**
     * The cow's part: it stands still at the milking place while grandma milks it, then stays there
     * chewing.
     */
    class CowMilking(actor: Actor) : VillageActor("cow", actor, 0u) {
        /** Set when grandma has finished milking. */
        var milked = false

        override fun onStart() {
            direction = PlayerState.LEFT
            moveToNode(MILK_NODE, 0f, 0f)
            activate()
            applyDirection()
        }

        override fun onSetup() {
            // After milking: chewing or standing, at even odds.
            if (milked) {
                addPlayAnimationCmd(if (random.nextBoolean()) "pasture/chew" else "pasture/default")
                return
            }
            addPlayAnimationCmd("milk/stand")
            // A moo one time in three.
            if (random.nextInt(3) == 0) {
                addPlayAnimationCmd("milk/moo")
            }
        }
    }

    companion object {
        /** Where the cow is milked: the yard behind the bench. */
        const val MILK_NODE = 13

        const val HOME_NODE = 2

        /** Grandma sits this far left of the cow. */
        const val GRANDMA_OFFSET = 70f

        private const val MILK_LOOPS = 3
    }
}

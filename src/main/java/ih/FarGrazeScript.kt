package ih

import app.landscape.VillageActor
import rs.lib.mp.gl.actor.Actor
import app.core.PlayerState

/**
 * The cow grazing: in the mode "far_graze" it stands on the far pasture (node 42) and pinches
 * grass, lifts its head, chews and swings its tail, in random order.
 */
class FarGrazeScript(actor: Actor, flags: Int) : VillageActor("cow", actor, flags.toUInt()) {
    /**
     * Null until setMode is called. Any mode other than "far_graze" just activates the cow where
     * it is.
     */
    var mode: String? = null
        private set

    fun setMode(value: String) {
        mode = value
    }

    override fun onStart() {
        if (mode == "far_graze") {
            // Random facing, set before placing so applyDirection shows it.
            direction = if (random.nextBoolean()) PlayerState.LEFT else PlayerState.RIGHT
            // Placed before it is shown, so that it appears (and is lit) where it stands.
            moveToNode(PASTURE, 150f, 0f)
            activate()
            applyDirection()
        } else {
            activate()
        }
    }

    /** Called whenever the cow has nothing queued: one more bite of grass. */
    override fun onSetup() {
        addPlayAnimationCmd("pasture/default_head_pinching_grass")
        // One of the four clips, each equally likely.
        addPlayAnimationCmd(GRAZE_ANIMATIONS[random.nextInt(GRAZE_ANIMATIONS.size)])
        // Pause of 1000 to 3999 ms before the next bite.
        addDelayCmd(1000L + random.nextInt(3000))
    }

    companion object {
        /** The far pasture. */
        const val PASTURE = 42

        private val GRAZE_ANIMATIONS = arrayOf("pasture/head_up", "pasture/chew", "pasture/tail", "pasture/default")
    }
}

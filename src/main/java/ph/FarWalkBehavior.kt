package ph

import app.landscape.VillageActor
import rs.lib.mp.gl.actor.Actor
import app.core.PlayerState

/**
 * Walking far in the background: in the mode "far_walk" the actor walks across the far pasture
 * (node 42) from one end to the other and back, stopping to graze at each end.
 *
 * @param actorIndex the actor's number among the village actors (the horse is 6).
 */
class FarWalkBehavior(actor: Actor, val actorIndex: Int = 0) : VillageActor("far_walker", actor, 0u) {
    /**
     * Null until setMode is called; other modes just stand in place.
     */
    var mode: String? = null
        private set

    /** The end of the walk the actor heads for next: 1 the left end, 2 the right end. */
    private var nextEnd = PlayerState.RIGHT

    fun setMode(value: String) {
        mode = value
    }

    override fun onStart() {
        if (mode == "far_walk") {
            // It starts at the end opposite the one it heads for. Example: nextEnd RIGHT places it
            // at -600 and it walks to +600.
            nextEnd = if (random.nextBoolean()) PlayerState.LEFT else PlayerState.RIGHT
            direction = nextEnd
            // Placed before it is shown, so that it appears (and is lit) where it stands.
            moveToNode(PASTURE, endOffset(PlayerState.flip(nextEnd)), 0f)
            activate()
            applyDirection()
        } else {
            activate()
        }
    }

    /** Called whenever the actor has nothing queued: the walk to the other end and a stop there. */
    override fun onSetup() {
        // Outside "far_walk" it only plays the standing clip each time.
        if (mode != "far_walk") {
            addPlayAnimationCmd("pasture/default")
            return
        }
        addMoveCmd(PASTURE, endOffset(nextEnd), 0f)
        addPlayAnimationCmd("pasture/default_head_pinching_grass")
        addPlayAnimationCmd("pasture/head_up")
        // A stop of 2000 to 5999 ms at each end.
        addDelayCmd(2000L + random.nextInt(4000))
        // Flipped after the move is queued, so the next onSetup walks back.
        nextEnd = PlayerState.flip(nextEnd)
    }

    /**
     * Any value other than LEFT counts as the right end.
     */
    private fun endOffset(end: Int): Float = if (end == PlayerState.LEFT) -WALK_HALF_LENGTH else WALK_HALF_LENGTH

    companion object {
        /** The far pasture. */
        const val PASTURE = 42

        /** Half the length of the walk, each side of the pasture node. */
        const val WALK_HALF_LENGTH = 600f
    }
}

/*
 * Lets turn flags steer the cat while this script is active: onStart creates the TurnFlags and
 * adds them, each setup pass updates them, and finish removes them.
 */
package app.cat.behavior

import animal.flags.FlagPair
import animal.flags.TurnFlags
import rs.lib.mp.gl.actor.Actor
import app.landscape.VillageActor

internal class ProxyMotionBehavior(actor: Actor) : CatScript(actor) {

    private var motion: FlagPair? = null

    init {
        debugLog = true
        hideOnFinish = false
        inertiaMode = VillageActor.InertiaMode.NO_INERTIA
    }

    override fun onFinish() {
        motion?.removeFlags()
    }

    override fun onSetup() {
        // Before onStart assigns the flags, motion is null and this does nothing.
        motion?.update()
    }

    override fun onStart() {
        activate()
        val flags = TurnFlags(this)
        motion = flags
        flags.addFlags()
    }
}

/*
 * Switches the actor to no inertia with debug logging, then keeps a RunWalkFlags set on it:
 * onStart adds the flags, onSetup updates them and onFinish removes them.
 */
package actor.bench

import animal.flags.FlagPair
import animal.flags.RunWalkFlags
import app.landscape.VillageActor
import rs.lib.mp.gl.actor.Actor

class ActionSequenceBehavior(actor: Actor) : DogActor(actor) {

    init {
        debugLog = true
        setInertiaMode(VillageActor.InertiaMode.NO_INERTIA)
    }

    private var mainAnim: RunWalkFlags? = null
    private var fallbackAnim: FlagPair? = null

    /**
     * Both fields are null-checked, so finishing before onStart has run removes nothing.
     */
    override fun onFinish() {
        this.mainAnim?.removeFlags()
        this.fallbackAnim?.removeFlags()
    }

    override fun onSetup() {
        this.mainAnim?.update()
        this.fallbackAnim?.update()
    }

    override fun onStart() {
        this.activate()
        val anim = RunWalkFlags(this)
        // Stored so that onFinish can remove the flags added on the next line.
        this.fallbackAnim = anim
        anim.addFlags()
    }
}

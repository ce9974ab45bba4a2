package ph

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script

/**
 * The top script of an actor that walks far in the background: it runs its behaviour, and a new
 * behaviour replaces the running one.
 */
class FarWalkScript(actor: Actor) : ActorScript(actor) {
    var behavior: Script? = null
        private set

    fun setBehavior(value: Script) {
        behavior = value
        // When the script is not running, the behaviour is only kept, and doStart runs it.
        if (isRunning) {
            runScript(value)
        }
    }

    override fun doStart() {
        super.doStart()
        // With no behaviour set, nothing runs until setBehavior.
        behavior?.let { runScript(it) }
    }
}

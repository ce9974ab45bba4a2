package animal.task

import rs.lib.mp.gl.actor.Actor

/** Calls [callback] with the display actor, then ends. */
class CallbackAction(private val callback: (Actor) -> Unit) : AnimalTask() {
    override val name = "callback"

    override fun start() {
        callback(actor().spineActor)
        // Ends in the same frame, once the callback returns.
        finish()
    }
}

package animal.task

import rs.lib.mp.gl.actor.Actor

/** Calls [callback] with the display actor, then ends. */
class CallbackAction(private val callback: (Actor) -> Unit) : AnimalTask() {
    override fun describe(): String = "callback"

    override fun start() {
        callback(actor().spineActor)
        finish()
    }
}

package ih

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script

/**
 * An actor's script that runs the scripts given to [add] one after another, each when the one
 * before it has finished. With nothing left to run it waits for the next [add].
 */
class ScriptSequence(actor: Actor) : ActorScript(actor) {
    private val queue = ArrayDeque<Script>()

    private val onChildFinish = object : Script.Listener {
        override fun onFinish(s: Script) {
            // A cancelled or finished sequence starts no further child.
            if (isRunning) {
                next()
            }
        }
    }

    fun add(script: Script) {
        queue.addLast(script)
        // Starts at once only when the sequence is running and idle; otherwise doStart or the next
        // child's finish picks the script up.
        if (isRunning && runningScript == null) {
            next()
        }
    }

    override fun doStart() {
        super.doStart()
        next()
    }

    override fun doCancel() {
        // Queued scripts are dropped, so a cancelled sequence never runs them.
        queue.clear()
    }

    private fun next() {
        // On an empty queue nothing runs until the next add.
        val script = queue.removeFirstOrNull() ?: return
        runScript(script, onChildFinish)
    }
}

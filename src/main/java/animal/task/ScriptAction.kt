package animal.task

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.Script

/** Runs a child script of the actor and waits for it; then calls [onFinishScript] with the display actor. */
class ScriptAction(private val script: Script, private val onFinishScript: ((Actor) -> Unit)?) : AnimalTask() {

    override fun describe(): String = "script(${script::class.simpleName})"

    override fun start() {
        val actor = actor()
        actor.runScript(script, object : Script.FinishListener {
            override fun onFinish(s: Script) {
                onFinishScript?.invoke(actor.spineActor)
                finish()
            }
        })
    }
}

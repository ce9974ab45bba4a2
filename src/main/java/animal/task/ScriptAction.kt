package animal.task

import app.landscape.VillageActor
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.Script

/**
 * Runs a child script of the actor and waits for it; then calls [onFinishScript] with the display
 * actor. The actor goes on after the child, so a child actor script does not hide it when it ends.
 */
class ScriptAction(private val script: Script, private val onFinishScript: ((Actor) -> Unit)?) : AnimalTask() {

    override val name get() = "script(${script::class.simpleName})"

    override fun start() {
        val actor = actor()
        (script as? VillageActor)?.hideOnFinish = false
        // The task ends only when the child script reports its finish.
        actor.runScript(script, object : Script.FinishListener {
            override fun onFinish(s: Script) {
                // The callback runs before finish, so it acts before the next command starts.
                onFinishScript?.invoke(actor.spineActor)
                finish()
            }
        })
    }
}

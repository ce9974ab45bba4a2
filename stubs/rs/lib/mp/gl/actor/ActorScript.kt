// Stand-in for the host engine: a script bound to a display actor. It runs one child script at a
// time (runScript) and is traced when it starts and finishes.
package rs.lib.mp.gl.actor

import host.Trace
import rs.lib.mp.script.Script

open class ActorScript(val actor: Actor) : Script() {
    var runningScript: Script? = null
        private set

    /** The running child script, under the name other callers use. */
    val childScript: Script?
        get() = runningScript

    private var childListener: Script.Listener? = null

    /**
     * Runs a child script; the one running before is cancelled without calling its listener.
     * The listener is called when the child finishes (or is cancelled).
     */
    fun runScript(script: Script, listener: Script.Listener? = null) {
        val old = runningScript
        if (old != null) {
            childListener?.let { old.removeListener(it) }
            if (old !== script) old.cancel()
        }
        val wrapper = object : Script.Listener {
            override fun onFinish(s: Script) {
                s.removeListener(this)
                if (runningScript === s) {
                    runningScript = null
                    childListener = null
                }
                listener?.onFinish(s)
            }
        }
        runningScript = script
        childListener = wrapper
        script.addListener(wrapper)
        script.start()
    }

    /** Start hook of the script; the base start calls it. */
    open fun onStart5() {}

    override fun doStart() {
        onStart5()
    }

    override fun doFinish() {
        val child = runningScript
        if (child != null && child.isRunning) {
            childListener?.let { child.removeListener(it) }
            runningScript = null
            childListener = null
            child.cancel()
        }
    }

    internal override fun onStarted() {
        Trace.line(actor.name, "script ${scriptName()} started")
    }

    internal override fun onFinished() {
        Trace.line(actor.name, "script ${scriptName()} " + if (isCancelled) "cancelled" else "finished")
    }

    private fun scriptName(): String = this::class.simpleName ?: javaClass.name.substringAfterLast('.')
}

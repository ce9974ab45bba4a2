// Stand-in for the host engine: a script, a unit of behaviour that starts, is ticked by the view's
// ticker while it runs, and finishes or is cancelled.
package rs.lib.mp.script

import view.Ticker

open class Script {
    /** Called with the script when it finishes (also after a cancel; see [isCancelled]). */
    interface Listener {
        fun onFinish(s: Script)
    }

    /** The same listener under the name other callers use. */
    interface FinishListener : Listener

    private var running = false

    open val isRunning: Boolean
        get() = running

    var isFinished = false
        private set

    var isCancelled = false
        private set

    private var started = false
    private var ticker: Ticker? = null
    private val listeners = ArrayList<Listener>()
    private var onFinishCallback: ((Script) -> Unit)? = null
    private val tickListener: (Long) -> Unit = { delta -> tick(delta) }

    /** Starts the script: it runs from now until it finishes or is cancelled. */
    open fun start() {
        if (started) return
        started = true
        running = true
        onStarted()
        ticker = Ticker.main
        ticker?.add(tickListener)
        // The script runs from here (doRun), then its start hook (doStart) sets it up.
        doRun()
        doStart()
    }

    /** Called by the ticker every step while the script runs (milliseconds). */
    open fun tick(delta: Long) {
        if (!running) return
        doTick(delta)
    }

    fun finish() {
        if (!running) return
        running = false
        isFinished = true
        ticker?.remove(tickListener)
        ticker = null
        doFinish()
        onFinished()
        onFinishCallback?.invoke(this)
        for (l in ArrayList(listeners)) l.onFinish(this)
    }

    /** The same as [finish], under the name task steps use. */
    fun done() = finish()

    fun cancel() {
        if (!running) return
        isCancelled = true
        doCancel()
        finish()
    }

    fun setOnFinishCallback(callback: ((Script) -> Unit)?) {
        onFinishCallback = callback
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Trace hooks of the script runtime (actor scripts print a line). */
    internal open fun onStarted() {}

    internal open fun onFinished() {}

    open fun doStart() {}

    open fun doRun() {}

    open fun doTick(delta: Long) {}

    open fun doFinish() {}

    open fun doCancel() {}
}

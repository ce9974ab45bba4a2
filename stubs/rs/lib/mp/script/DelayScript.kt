// Stand-in for the host engine: a script that finishes once its ticker has advanced by the delay.
package rs.lib.mp.script

import view.Ticker

class DelayScript(private val delay: Long) : Script() {
    private var ticker: Ticker? = null
    private var due = 0L

    fun setTicker(value: Ticker) {
        ticker = value
    }

    override fun doStart() {
        val t = ticker ?: Ticker.main
        ticker = t
        due = (t?.time ?: 0L) + delay
        if (delay <= 0L) finish()
    }

    override fun doTick(delta: Long) {
        if ((ticker?.time ?: Long.MAX_VALUE) >= due) finish()
    }
}

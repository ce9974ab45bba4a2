// Stand-in for the host engine: a task that completes after the given time on the view's ticker.
package rs.core.task

import view.Ticker

class LoadTask(private val duration: Long) {
    private var onFinish: ((LoadTask) -> Unit)? = null
    private var due = 0L
    var isFinished = false
        private set

    fun setOnFinishCallbackFun(callback: (LoadTask) -> Unit) {
        onFinish = callback
    }

    fun start() {
        val ticker = Ticker.main ?: return finishNow()
        due = ticker.time + duration
        val listener = object : (Long) -> Unit {
            override fun invoke(delta: Long) {
                if (ticker.time >= due) {
                    ticker.remove(this)
                    finishNow()
                }
            }
        }
        ticker.add(listener)
    }

    private fun finishNow() {
        if (isFinished) return
        isFinished = true
        onFinish?.invoke(this)
    }
}

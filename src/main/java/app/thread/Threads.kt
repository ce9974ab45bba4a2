package app.thread

import app.core.AppContext

/** The thread the village runs on: the view's main thread, whose queue runs on the ticker. */
object Threads {

    /** The current thread, or null when no view is attached. */
    fun current(): Thread? {
        // Returns null when there is no main thread, so callers must handle null before
        // scheduling.
        val main = AppContext.mainThread() ?: return null
        // Builds a new wrapper on each call, posting to the main thread's delayed queue.
        return Thread { task, delay -> main.postDelayed(task, delay) }
    }

    class Thread(private val post: (() -> Unit, Long) -> Unit) {
        /** Runs [task] once [delay] milliseconds have passed on the ticker. */
        fun schedule(task: () -> Unit, delay: Long) = post(task, delay)
    }
}

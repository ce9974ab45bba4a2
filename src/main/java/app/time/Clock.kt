package app.time

import app.core.AppContext

/** The village clock: the time of the view's ticker in milliseconds. */
object Clock {
    /**
     * Follows the view's ticker through AppContext, not the wall clock.
     */
    fun now(): Long = AppContext.now()
}

package app.math

import app.core.AppContext

/** Random numbers from the program's own random source (the `seed` setting). */
object RandomUtil {
    /** A float in [from, until). */
    fun randomFloat(from: Float, until: Float): Float = from + AppContext.random.nextFloat() * (until - from)
}

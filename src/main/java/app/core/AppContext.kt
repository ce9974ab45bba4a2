package app.core

import kotlin.random.Random
import view.LandscapeView
import view.ThreadController
import view.Ticker

/**
 * What the village program reads of its surroundings: the time of the view's ticker, the main
 * thread of the view, and the random seed (the `seed` setting, with a fixed default). The seed
 * fixes the draws from [random] and from the actors' own randoms; the code's draws from
 * Random.Default differ from run to run.
 */
object AppContext {
    const val DEFAULT_SEED = 1L

    /** The view the landscape is attached to; the start sets it. */
    var landscapeView: LandscapeView? = null

    /** The `seed` setting. */
    var seed: Long = DEFAULT_SEED
        set(value) {
            // Setting the seed, even to the same value, makes a fresh random source, so the draws
            // start over from that seed's beginning.
            field = value
            random = Random(value)
        }

    /** The program's own random source, made from [seed]. */
    var random: Random = Random(DEFAULT_SEED)
        /**
         * Only the seed setter replaces it.
         */
        private set

    /** The time of the view's ticker, in milliseconds (0 before there is a ticker). */
    fun now(): Long = (landscapeView?.context?.ticker ?: Ticker.main)?.time ?: 0L

    /** The main thread of the view, which runs posted work on the ticker. */
    fun mainThread(): ThreadController? = landscapeView?.context?.mainThread
}

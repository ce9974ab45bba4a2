package app.random

import app.core.AppContext
import kotlin.random.Random

/**
 * A random yes/no gate: [next] says yes once in `odds + 1` calls on average, so `RandomGate(1)`
 * is a coin toss. Seeded from the app's seed, so a run repeats for a given seed.
 */
class RandomGate(private val odds: Int) {

    /**
     * Each gate has its own generator with the same seed, so gates with equal odds give identical
     * sequences.
     */
    private val random = Random(AppContext.seed)

    fun next(): Boolean = random.nextInt(odds + 1) == 0
}

package util

import app.core.AppContext
import kotlin.random.Random

/** Picks indexes at random without repeating any of the last [memory] picks, when it can. */
class NonRepeatingRandom(private val memory: Int, private val random: Random = AppContext.random) {
    private val recent = ArrayDeque<Int>()

    /** An index in 0 until [n]. */
    fun next(n: Int): Int {
        val free = (0 until n).filter { it !in recent }
        // Once every index is in the recent picks (memory >= n), any index can come up. n must be
        // positive, or nextInt throws.
        val pick = if (free.isEmpty()) random.nextInt(n) else free[random.nextInt(free.size)]
        recent.addLast(pick)
        // Example: memory 2 and n 3 leave one free index after two picks, so the picks cycle
        // through all three.
        while (recent.size > memory) recent.removeFirst()
        return pick
    }
}

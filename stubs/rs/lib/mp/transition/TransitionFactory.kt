// Stand-in for the host engine: its transition factory's random choices (one item; one of
// several actions by weight).
package rs.lib.mp.transition

import app.core.AppContext

object TransitionFactory {
    @JvmStatic
    fun <T> randomItem(items: Array<T>): T {
        require(items.isNotEmpty()) { "no items to choose from" }
        return items[AppContext.random.nextInt(items.size)]
    }

    @JvmStatic
    fun <T> randomItem(items: List<T>): T {
        require(items.isNotEmpty()) { "no items to choose from" }
        return items[AppContext.random.nextInt(items.size)]
    }

    /** Runs one of the actions, chosen with a chance proportional to its weight. */
    @JvmStatic
    fun runWeighted(vararg choices: Pair<Float, () -> Unit>) {
        val total = choices.sumOf { it.first.toDouble() }
        require(total > 0.0) { "no weight to choose by" }
        var r = AppContext.random.nextDouble() * total
        for ((weight, action) in choices) {
            r -= weight
            if (r < 0.0) {
                action()
                return
            }
        }
        choices.last { it.first > 0f }.second()
    }

    // The same choice under the name utils.RandomChoice.pick.
    @JvmStatic
    fun <T> pick(items: Array<T>): T = randomItem(items)
}

package app.util

import app.core.AppContext
import kotlin.random.Random

/** Picks one of the values, each with a chance in proportion to its weight. */
class WeightedRandom<T>(private val items: Array<Pair<Float, T>>, private val random: Random? = null) {

    /** The picked value, or null when there is nothing to pick from. */
    fun pickOrNull(): T? {
        val total = items.sumOf { it.first.toDouble() }.toFloat()
        // Empty items or a non-positive total give null, which pick turns into an
        // IllegalStateException.
        if (items.isEmpty() || total <= 0f) return null
        // Without a random source of its own it draws from the program's one (the `seed` setting).
        var r = (random ?: AppContext.random).nextFloat() * total
        for ((weight, value) in items) {
            if (r < weight) return value
            r -= weight
        }
        // Covers float rounding leaving r at or above the last weight; the last value is then
        // picked.
        return items.last().second
    }

    fun pick(): T = checkNotNull(pickOrNull()) { "nothing to pick from" }
}

package app.landscape

import host.Trace

/**
 * The milk tray next to the home door (node 2): grandma places it, fills the saucer on it, and
 * can take it away again. Its milk is the saucer's ([DrinkState]).
 */
class MilkTray(private val saucer: DrinkState) {
    private var placed = false
    private var taken = false

    fun isPlaced(): Boolean = placed

    fun isTaken(): Boolean = taken

    fun isFilled(): Boolean = saucer.getMilkLevel() > 0f

    fun place() {
        placed = true
        // Placing clears the taken flag and taking clears the placed flag, so the two are never
        // both true after either call.
        taken = false
        Trace.line("milk_tray", "shown")
    }

    fun fill() {
        // A level of 1 means a full saucer; isFilled counts any level above 0 as filled.
        saucer.setMilkLevel(1f)
    }

    fun take() {
        taken = true
        placed = false
        Trace.line("milk_tray", "hidden")
    }

    /** Where the tray stands, relative to node 2. */
    class Placement(private val offsets: FloatArray) {
        fun offsets(): FloatArray = offsets
    }

    companion object {
        private val PLACEMENT = Placement(floatArrayOf(0f, 40f))

        fun placement(): Placement = PLACEMENT
    }
}

package app.landscape

import rs.lib.mp.geom.Point2D

/**
 * The saucer of milk on the tray: its milk level (0 empty .. 1 full) and whether a cat is drinking
 * from it; only one cat drinks at a time.
 */
class DrinkState {
    private var milkLevel = 0f
    private var catDrinking = false
    private var filled = false

    /** A saucer was filled, drained or not: DrinkMilkBehavior ends a drained one with its end clip. */
    fun hasMilk(): Boolean = filled

    fun getMilkLevel(): Float = milkLevel

    fun setMilkLevel(value: Float) {
        // Clamped: 1.5 becomes 1 and -0.2 becomes 0.
        milkLevel = value.coerceIn(0f, 1f)
        // Once a positive level is set, filled stays true; nothing in this class clears it.
        if (milkLevel > 0f) filled = true
    }

    fun isCatDrinking(): Boolean = catDrinking

    fun setCatDrinking(value: Boolean) {
        catDrinking = value
    }

    companion object {
        /** Where the saucer stands relative to node 2: x, z. */
        fun getOffset(): Point2D = Point2D(MilkTray.placement().offsets()[1], 10f)
    }
}

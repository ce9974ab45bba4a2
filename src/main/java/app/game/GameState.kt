package app.game

import app.core.AppContext

/**
 * Random draws of the game, from the app's random source (made from the `seed` setting), so a run
 * repeats.
 */
object GameState {
    /**
     * until must be positive; Random.nextInt throws IllegalArgumentException otherwise.
     */
    fun nextInt(until: Int): Int = AppContext.random.nextInt(until)

    fun nextFloat(): Float = AppContext.random.nextFloat()
}

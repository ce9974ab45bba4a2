// Stand-in for the host engine: the sounds of the people in the street's cars, and their playing
// through the view's sound manager (traced, not heard).
package sound

import view.LandscapeView
import app.core.AppContext

object CarSounds {
    private val names = Array(5) { i -> "car_people-%02d".format(i + 1) }

    /** One of the first n sounds, at random. */
    @JvmStatic
    fun pick(n: Int): String {
        val count = n.coerceIn(1, names.size)
        return names[AppContext.random.nextInt(count)]
    }

    @JvmStatic
    fun all(): Array<String> = names.copyOf()

    /** Plays a car sound on the view's sound manager (the sound manager traces it). */
    @JvmStatic
    fun play(landscapeView: LandscapeView, name: String, volume: Float, pan: Float) {
        val soundManager = landscapeView.context.soundManager
        soundManager.play("car/$name", volume, pan)
    }
}

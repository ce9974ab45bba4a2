/*
 * Zero or negative delays play in start; otherwise update sums frame time in milliseconds until it
 * reaches the delay, then play ends the task.
 */
package animal.task

/** Plays a sound at the actor after an optional delay (ms), then ends. */
class SoundAction(private val path: String) : AnimalTask() {
    private var delayMs = 0
    private var volume = 1f
    private var elapsedMs = 0f

    override val name get() = "sound($path)"

    fun setDelay(delayMs: Int) {
        this.delayMs = delayMs
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun start() {
        elapsedMs = 0f
        if (delayMs <= 0) play()
    }

    override fun update(dt: Float) {
        // For example, 250 ms at 60 fps plays near frame 15.
        elapsedMs += dt * 1000f
        if (elapsedMs >= delayMs) play()
    }

    private fun play() {
        actor().loadAndPlaySound(path, false, volume)
        finish()
    }
}

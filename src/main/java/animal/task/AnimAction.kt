package animal.task

import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays one clip on track 0 and ends when it has played through once. [repeat] keeps the entry
 * looping, so the next command mixes from a moving pose; [preserveFrame] keeps a clip that is
 * already playing on the track instead of starting it again.
 */
open class AnimAction(
    private val animName: String,
    private val repeat: Boolean = false,
    private val preserveFrame: Boolean = false
) : AnimalTask() {
    /** Mix duration in seconds; NaN lets the actor choose it. */
    var mix: Float = Float.NaN

    override val name: String
        get() = "anim($animName)"

    /**
     * True gives a zero mix, which cuts straight to the clip; false hands the mix back to the
     * actor.
     */
    fun setImmediate(immediate: Boolean) {
        mix = if (immediate) 0f else Float.NaN
    }

    private var entry: SpineTrackEntry? = null
    private var startTime = 0f
    private var reused = false

    override fun start() {
        val actor = actor()
        val before = actor.tracks[0]
        val entry = if (preserveFrame && actor.trackAnims[0] == animName) before
        else actor.playOnTrack(0, animName, repeat, mix = mix)
        this.entry = entry
        // An entry that was already playing (the actor reuses a looping clip) is timed from here.
        reused = entry != null && entry === before
        startTime = entry?.trackTime ?: 0f
        super.start()
        // An unknown clip gives no entry (the actor has said so); the task does not wait for it.
        if (entry == null) finish()
    }

    override fun update(dt: Float) {
        val entry = this.entry
        val done = when {
            entry == null -> true
            // A reused entry is timed from startTime rather than by isComplete. With startTime 2.3
            // and a 1.0 duration, it ends at trackTime 3.3.
            reused -> entry.trackTime - startTime >= entry.trackDuration
            else -> entry.isComplete
        }
        if (done) finish()
    }
}

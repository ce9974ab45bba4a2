package animal.task

/**
 * A step boundary of a pair script: the actor waits here until each partner has reached as many
 * pauses as it has. An actor with no partner pauses for [SOLO_PAUSE_MS].
 */
class PauseAction : AnimalTask() {
    private var number = 0
    private var elapsedMs = 0f

    override val name = "pause"

    override fun start() {
        // Each pause takes the next number, so the nth pause of every partner lines up.
        number = actor().pauseCount + 1
        actor().pauseCount = number
        elapsedMs = 0f
    }

    override fun update(dt: Float) {
        val partners = actor().partners
        // Alone, the pause is timed. With partners, it waits until every partner's pauseCount
        // reaches this number, so a partner that ran ahead does not hold it.
        if (partners.isEmpty()) {
            elapsedMs += dt * 1000f
            if (elapsedMs >= SOLO_PAUSE_MS) finish()
        } else if (partners.all { it.pauseCount >= number }) {
            finish()
        }
    }

    companion object {
        const val SOLO_PAUSE_MS = 1000f
    }
}

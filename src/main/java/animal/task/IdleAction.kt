package animal.task

/**
 * The actor has nothing to do: once commands are queued, the next one starts. While the queue is
 * empty, the actor is asked each frame to think (its injected AI, or its own onSetup).
 * [think] false is the idle the dog's tasks switch to when they end themselves, and the one the
 * dog puts back every frame while it idles (DogActor.doTick): it must think all the same, or the
 * dog would never queue its next setup cycle, so the flag only tells the two kinds apart.
 */
class IdleAction(val think: Boolean = true) : AnimalTask() {
    override fun start() {
        // Commands already queued end the idle at once, so the next one starts.
        if (actor().commands.isNotEmpty()) finish()
    }

    override fun update(dt: Float) {
        val actor = actor()
        if (actor.commands.isEmpty()) actor.think()
        // think may have queued commands. Ending here starts the first of them in the same frame.
        if (actor.getCurrentCmd() === this && actor.commands.isNotEmpty()) finish()
    }
}

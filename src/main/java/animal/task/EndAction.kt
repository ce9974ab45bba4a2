package animal.task

/**
 * Ends the actor's part in a pair script: the injected AI is taken out and the actor leaves its
 * partners (their later pauses no longer wait for it), so the commands still queued run and the
 * actor then thinks for itself again.
 */
class EndAction : AnimalTask() {
    override val name = "end"

    override fun start() {
        val actor = actor()
        actor.extractAI()
        // Both sides drop the link, so no partner's pause goes on waiting for this actor's count.
        for (partner in actor.partners) partner.partners.remove(actor)
        actor.partners.clear()
        finish()
    }
}

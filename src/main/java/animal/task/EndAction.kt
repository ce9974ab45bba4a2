package animal.task

/**
 * Ends the actor's part in a pair script: the injected AI is taken out, so the commands still
 * queued run and the actor then thinks for itself again.
 */
class EndAction : AnimalTask() {
    override fun describe(): String = "end"

    override fun start() {
        actor().extractAI()
        finish()
    }
}

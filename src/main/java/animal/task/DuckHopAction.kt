package animal.task

/** The last task of a behaviour or scene: it finishes the actor's script. */
class DuckHopAction : AnimalTask() {
    override val name = "duckHop"

    override fun start() {
        // This task does not call finish itself.
        actor().finish()
    }
}

package animal.task

/** Switches the actor's [app.landscape.VillageActor.enabled] flag on or off. */
class ToggleAction(private val on: Boolean) : AnimalTask() {
    override val name get() = "toggle($on)"

    override fun start() {
        // Ends in the same frame.
        actor().enabled = on
        finish()
    }
}

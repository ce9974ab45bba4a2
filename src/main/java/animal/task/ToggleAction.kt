package animal.task

/** Switches the actor's [app.landscape.VillageActor.enabled] flag on or off. */
class ToggleAction(private val on: Boolean) : AnimalTask() {
    override fun describe(): String = "toggle($on)"

    override fun start() {
        actor().enabled = on
        finish()
    }
}

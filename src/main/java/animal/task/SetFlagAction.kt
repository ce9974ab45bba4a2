package animal.task

/** Sets the actor's [app.landscape.VillageActor.silent] flag. */
class SetFlagAction(private val flag: Boolean) : AnimalTask() {
    override fun describe(): String = "setFlag($flag)"

    override fun start() {
        actor().silent = flag
        finish()
    }
}

package animal.task

/** Stops the actor where it is. */
class StopAction : AnimalTask() {
    override fun describe(): String = "stop"

    override fun start() {
        actor().stopMoving()
        finish()
    }
}

package animal.task

/** Stops the actor where it is and brings it back to the walk gait. */
class StopAction : AnimalTask() {
    override val name = "stop"

    override fun start() {
        // Stops before changing gait; ends in the same frame.
        actor().stopMoving()
        actor().switchToWalk()
        finish()
    }
}

package animal.task

/** Puts the actor's skeleton back to its setup pose with empty tracks, and stops it. */
class ResetAction : AnimalTask() {
    override val name = "reset"

    override fun start() {
        // Pose first, then motion; ends in the same frame.
        actor().resetPose()
        actor().stopMoving()
        finish()
    }
}

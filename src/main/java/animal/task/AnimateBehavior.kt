package animal.task

/** Switches the gait of the actor: "run" or "walk". */
class AnimateBehavior(private val gait: String) : AnimalTask() {
    override val name get() = "gait($gait)"

    override fun start() {
        // Any gait other than "run" falls back to walking.
        when (gait) {
            "run" -> actor().switchToRun()
            else -> actor().switchToWalk()
        }
        // Ends in start; the gait change takes no frame.
        finish()
    }
}

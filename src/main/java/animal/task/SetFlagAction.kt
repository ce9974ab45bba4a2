package animal.task

/** Puts the actor on the run gait (true) or the walk gait (false). */
class SetFlagAction(private val flag: Boolean) : AnimalTask() {
    override val name get() = "setFlag($flag)"

    override fun start() {
        // The same effect as AnimateBehavior, chosen by a flag; ends at once.
        if (flag) actor().switchToRun() else actor().switchToWalk()
        finish()
    }
}

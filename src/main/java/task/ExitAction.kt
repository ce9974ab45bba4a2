package task

import animal.task.AnimalTask

/** The last step of a scene that went home: the scene ends. */
class ExitAction : AnimalTask() {
    override val name = "exit"

    override fun start() {
        // All the work is done in start; there is no update step.
        actor().finish()
    }
}

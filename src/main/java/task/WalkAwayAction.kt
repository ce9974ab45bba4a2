package task

import animal.task.MoveAction

/** Walks the actor home, to the door at node 2. */
class WalkAwayAction : MoveAction(2, MoveMode.MOVE) {
    /**
     * Same move as MoveAction(2, MOVE), under its own name.
     */
    override val name = "walkAway"
}

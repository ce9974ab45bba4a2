package animal.task

/** Another name that some files use for the move modes. */
typealias MoveMode = MoveAction.MoveMode

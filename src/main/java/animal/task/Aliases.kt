package animal.task

/** Other names that some files use for these task types. */
typealias MoveMode = MoveAction.MoveMode
typealias ToggleTask = ToggleAction
typealias FlagTask = ToggleAction

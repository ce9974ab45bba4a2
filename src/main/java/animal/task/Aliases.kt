package animal.task

/** The joined task names (one concept, one class). */
typealias Update = AnimalTask
typealias MoveMode = MoveAction.MoveMode
typealias ToggleTask = ToggleAction
typealias FlagTask = ToggleAction
typealias StopTask = StopAction
typealias CallAction = CallbackAction

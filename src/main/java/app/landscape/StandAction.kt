package app.landscape

import animal.task.PauseBehavior

/** The actor stands still for a moment (inside the house before it runs out). */
class StandAction(durationMs: Int = 500) : PauseBehavior(durationMs)

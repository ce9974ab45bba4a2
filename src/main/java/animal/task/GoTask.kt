/*
 * Plans an animal's walk to a target and queues the steps instead of moving the animal itself. The
 * target is either a fixed point, measured against waypoint node 0, or a waypoint node plus an
 * offset. start() measures the x distance from the actor's current offset and finishes at once
 * when the animal is already close enough. Otherwise it builds a list of move, turn, pacing,
 * animation and idle tasks, puts them at the head of the actor's command queue and then finishes.
 * start() reads the setters' flags, so set them before the task starts.
 */
package animal.task

import rs.lib.mp.geom.Point2D
import kotlin.math.abs
import kotlin.math.sign
import app.core.PlayerState
import animal.flags.ScriptAnimal

/**
 * A negative nodeIndex puts start() into point mode, which uses dstPoint. Otherwise the target is
 * that node's position plus offset.
 */
class GoTask(private val nodeIndex: Int,
             private val offset: Point2D) : AnimalTask() {

    private var waitCycle = false
    private var dstPoint = Point2D()
    private var exact = false
    /**
     * start() compares this with the newly computed side. While it stays 0, no turn is planned.
     */
    private var lastSide = 0
    private var stopAtEnd = false

    /**
     * Point mode: nodeIndex -1 with an empty offset, and dstPoint in absolute coordinates.
     */
    constructor(dstPoint: Point2D) : this(-1, Point2D()) {
        this.dstPoint = dstPoint
    }

    override val name: String
        get() {
            return if (nodeIndex == -1) {
                "go($dstPoint, stop=$stopAtEnd, exact=$exact, waitCycle=$waitCycle)"
            } else {
                "go($nodeIndex, offset=$offset, stop=$stopAtEnd, exact=$exact, waitCycle=$waitCycle)"
            }
        }

    override fun start() {
        val seq = mutableListOf<AnimalTask>()
        // Negative indices fall back to node 0, so in point mode every move is relative to node 0.
        val from = nodeIndex.coerceAtLeast(0)
        // destination0 is the target relative to node from. In point mode it is dstPoint minus
        // node 0's position; otherwise it is the given offset.
        val destination0 = if (nodeIndex < 0) {
            dstPoint.subtract(
                actor().waypoints.node(from).position()
            )
        } else offset
        // x1 is the absolute target x, used for the distance check and handed to PaceTask.
        val x1 = if (nodeIndex < 0) {
            dstPoint.coords()[0]
        } else actor().waypoints.node(nodeIndex).position().coords()[0] + destination0.coords()[0]
        val dist = x1 - actor().relativeOffset.coords()[0]
        val side = PlayerState.directionOf(dist)
        val animChange = side != actor().direction
        // A turn is planned only when a previous side is known and the new side differs from it.
        val turning = lastSide != 0 && side != lastSide
        // With exact off, a distance of 3 ends the task without queuing anything; with exact on,
        // the distance must be below 0.000001. A pending turn always forces planning.
        val dstThreshold = if (exact) 0.000001f else 5f
        if (!turning && abs(dist) < dstThreshold) {
            finish()
        } else {
            // When the facing changes, a transition clip is added if the base animation differs
            // from the part of track 0's animation before '/'.
            if (animChange) {
                if (actor().baseAnimation != actor().trackAnims[0].substringBefore('/')) {
                    if (actor().baseAnimation == "walk") {
                        seq.add(AnimAction("run/run_walk"))
                    } else if (actor().baseAnimation == "run") {
                        seq.add(AnimAction("run/walk_run"))
                    }
                }
            }
            if (stopAtEnd) {
                // The exit clip is "<base>/stop", or "<base>/end" when the skeleton state has no
                // stop clip.
                var exitAnim = actor().baseAnimation + "/stop"
                if (!actor().spine.getState().hasAnimation(exitAnim)) {
                    exitAnim = actor().baseAnimation + "/end"
                }
                val exitSpeed = actor().getAnimSpeedOf(exitAnim)
                // exitDir is the exit clip's speed, pointed back toward the actor and stretched by
                // 1.4 for exact moves. For example, dist 100 and speed 20 give -20, so the walk
                // aims 20 short of the goal and the exit clip covers the rest.
                var exitDir = -sign(dist)
                exitDir *= exitSpeed
                if (exact) {
                    exitDir *= 1.4f
                }
                // When turning, the walk instead overshoots the goal by the exit distance and
                // always waits for the cycle.
                if (turning) {
                    val moveTask = MoveAction(from, MoveAction.MoveMode.MOVE_OFFSET)
                    moveTask.setWaitCycle(true)
                    moveTask.setDestination(Point2D(destination0.coords()[0] - exitDir, destination0.coords()[1]))
                    seq.add(moveTask)
                } else if (abs(dist) > abs(exitDir)) {
                    val moveTask = MoveAction(from, MoveAction.MoveMode.MOVE_OFFSET)
                    moveTask.setWaitCycle(waitCycle && !exact)
                    moveTask.setDestination(Point2D(destination0.coords()[0] + exitDir, destination0.coords()[1]))
                    seq.add(moveTask)
                }
                if (turning) {
                    addTurnTask(seq, lastSide)
                }
                // For exact turns, a further move to the same overshoot x is wrapped between
                // ToggleAction(true) and ToggleAction(false).
                if (turning && exact) {
                    seq.add(ToggleAction(true))
                    seq.add(MoveAction(from, Point2D(destination0.coords()[0] - exitDir, destination0.coords()[1])))
                    seq.add(ToggleAction(false))
                }
                // Short exact moves pass the fraction of the exit clip they need: dist 10 with
                // speed 20 gives 0.5.
                if (exact && abs(dist) < exitSpeed) {
                    seq.add(PaceTask(exact, x1, abs(dist) / exitSpeed))
                } else {
                    seq.add(PaceTask(exact, x1))
                }
            } else {
                // Without a stop, a single offset move to destination0 carries the exact flag
                // itself.
                val moveTask = MoveAction(from, MoveAction.MoveMode.MOVE_OFFSET)
                moveTask.setExact(exact)
                moveTask.setDestination(destination0)
                seq.add(moveTask)
                if (turning) {
                    addTurnTask(seq, lastSide)
                }
            }
            // A looping idle is added only for moves that don't stop, aren't exact and asked to
            // wait.
            if (!stopAtEnd && !exact && waitCycle) {
                val idleTask1 = IdleTask()
                idleTask1.setLooping(true)
                seq.add(idleTask1)
            }
            // Inserting at index 0 runs the planned steps, in list order, before commands already
            // queued. The task then finishes, since it only plans.
            actor().commands.addAll(0, seq)
            finish()
        }
    }

    /**
     * Turns are added only for ScriptAnimal actors; for any other actor the sequence has no turn.
     */
    private fun addTurnTask(seq: MutableList<AnimalTask>, direction: Int) {
        val actor = actor()
        if (actor is ScriptAnimal) {
            seq.add(actor.TurnAction(direction))
        }
    }

    /**
     * These flags are read only in start(), so set them before the task starts.
     */
    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setWaitCycle(waitCycle: Boolean) {
        this.waitCycle = waitCycle
    }

    fun setStop(stopAtEnd: Boolean) {
        this.stopAtEnd = stopAtEnd
    }
}

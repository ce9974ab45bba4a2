package animal.task

import app.core.PlayerState
import app.landscape.VillageActor
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import rs.lib.mp.geom.Point2D

/**
 * Walks the actor to a waypoint node, or to an offset from it, with the gait it has: each frame a
 * force toward the target goes to [VillageActor.applyForce], until the actor is within reach (or
 * has passed the target).
 */
open class MoveAction(private val node: Int, private val mode: MoveMode) : AnimalTask() {

    enum class MoveMode {
        /** To the node itself. */
        MOVE,
        /** To the node plus the offset. */
        MOVE_OFFSET,
        /** To the node plus the offset, stopping on the point. */
        MOVE_OFFSET_EXACT
    }

    private var destination = Point2D(0f, 0f)
    /**
     * Starts from the mode; setExact can change it later.
     */
    private var exact = mode == MoveMode.MOVE_OFFSET_EXACT
    private var waitCycle = false

    /** A skipped move is not walked: the actor is put on the target at once. */
    var skip = false

    /** False for a move that goes on from the one before it (a later step of a route): the walk does not start there. */
    var starts = true

    private var parent: AnimalTask? = null
    private var startDelta: Point2D? = null
    private var arrived = false

    constructor(node: Int) : this(node, MoveMode.MOVE)

    constructor(node: Int, x: Float, y: Float) : this(node, MoveMode.MOVE_OFFSET) {
        destination = Point2D(x, y)
    }

    constructor(node: Int, offset: Point2D) : this(node, MoveMode.MOVE_OFFSET) {
        destination = offset.copy()
    }

    override val name: String
        get() = "move($node, $mode, offset=$destination)"

    fun getTarget(): Int = node

    fun getMoveMode(): MoveMode = mode

    fun setDestination(offset: Point2D) {
        destination = offset.copy()
    }

    fun setOffset(offset: Point2D) = setDestination(offset)

    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setWaitCycle(waitCycle: Boolean) {
        this.waitCycle = waitCycle
    }

    /** Runs this move on behalf of [parent]'s actor, without taking the actor's command slot: finishing it ends only the move. */
    fun setCommand(parent: AnimalTask) {
        this.parent = parent
        attach(parent.actor())
    }

    /** The point the move heads for, in the actor's relative world space (x, z). */
    fun targetPos(actor: VillageActor): Point2D {
        val pos = actor.waypoints.getNode(node).position
        // MOVE ignores the offset; both offset modes add it to the node.
        return if (mode == MoveMode.MOVE) Point2D(pos.coords()[0], pos.coords()[1])
        else Point2D(pos.coords()[0] + destination.coords()[0], pos.coords()[1] + destination.coords()[1])
    }

    /** Called when the target is reached; returning false keeps the task running. */
    open fun onArrive(node: Int): Boolean = true

    override fun start() {
        val actor = actor()
        arrived = false
        // startDelta is kept to notice an overshoot: the move counts as passed once the delta
        // points against it.
        val delta = targetPos(actor).minus(actor.getRelativeOffset())
        startDelta = delta
        // A skipped move sets the actor on the target and arrives at once, with no clip or facing
        // change.
        if (skip) actor.setRelativeOffset(targetPos(actor))
        // Already within reach: it arrives without playing a clip.
        if (skip || length(delta) <= reach()) {
            arrive()
            return
        }
        // The clip for the move's turn off the horizontal (degrees), chosen before the actor faces the move.
        val turn = Math.toDegrees(atan2(abs(delta.coords()[1]), abs(delta.coords()[0])).toDouble()).toFloat()
        // Example: delta (10, 10) gives a 45 degree turn, a level move 0. starts tells chooseAnim
        // whether this move begins the walk.
        actor.playOnTrack(0, actor.chooseAnim(turn, starts), true)
        face(delta.coords()[0])
        super.start()
    }

    override fun update(dt: Float) {
        // start may already have ended the move by arriving; a later tick does nothing.
        if (isFinished) return
        val actor = actor()
        if (arrived) {
            // Waiting for the walk cycle to end before the next command.
            val entry = actor.tracks[0]
            // Applies no push toward the target while the cycle plays out.
            actor.applyForce(Point2D(0f, 0f), actor.dampening, dt)
            if (entry == null || cycleEnded(entry.trackTime, entry.trackDuration, dt)) finish()
            return
        }
        val delta = targetPos(actor).minus(actor.getRelativeOffset())
        val dist = length(delta)
        val start = startDelta ?: delta
        // A negative dot product of the current and starting delta means the actor crossed the
        // target. Start (10, 0) and now (-2, 0) give -20, so it arrives outside reach.
        val passed = delta.coords()[0] * start.coords()[0] + delta.coords()[1] * start.coords()[1] < 0f
        if (dist <= reach() || passed) {
            arrive()
            return
        }
        face(delta.coords()[0])
        // The speed is the one of the clip on track 0 (0 where it does not move the actor).
        val strength = actor.forceForSpeed(actor.getCurrentTurnRate())
        actor.moveSpeed = strength
        // Points at the target with length strength: delta (3, 4), dist 5 and strength 10 give (6,
        // 8).
        val force = Point2D(delta.coords()[0] / dist * strength, delta.coords()[1] / dist * strength)
        actor.applyForce(force, actor.dampening, dt)
        super.update(dt)
    }

    private fun arrive() {
        val actor = actor()
        // exact puts the actor on the target; otherwise it stays where it is, up to REACH away.
        if (exact) {
            val target = targetPos(actor)
            actor.setRelativeOffset(target)
        }
        // false leaves arrived unset: the move keeps walking and tests arrival again next tick.
        if (!onArrive(node)) return
        actor.onNodeReached(node)
        arrived = true
        // With waitCycle and a clip on track 0, the move stays on until the cycle ends (see
        // update).
        if (!waitCycle || actor.tracks[0] == null) finish()
    }

    private fun face(dx: Float) {
        // Under TURN_DISTANCE sideways the facing is kept, so small x changes do not flip the
        // actor.
        if (abs(dx) < TURN_DISTANCE) return
        val actor = actor()
        // Applied every time: a facing set without applyDirection may not be on the display yet.
        actor.direction = PlayerState.directionOf(dx)
        actor.applyDirection()
    }

    private fun reach(): Float = if (exact) EXACT_REACH else REACH

    companion object {
        /**
         * Exact moves must come ten times closer than plain ones.
         */
        const val REACH = 5f
        const val EXACT_REACH = 0.5f
        const val TURN_DISTANCE = 1f

        fun length(p: Point2D): Float = sqrt(p.coords()[0] * p.coords()[0] + p.coords()[1] * p.coords()[1])

        /** True when a looping clip at [time] crosses the end of a cycle within the next [dt]. */
        fun cycleEnded(time: Float, duration: Float, dt: Float): Boolean {
            // A near-zero duration counts as ended at once; % by zero would give NaN, and the test
            // would never pass.
            if (duration <= 1e-6f) return true
            // Example: duration 1.0, time 2.95 and dt 0.1 give 0.95 + 0.1 >= 1.0, so the cycle
            // ends this frame.
            return (time % duration) + dt >= duration
        }
    }
}

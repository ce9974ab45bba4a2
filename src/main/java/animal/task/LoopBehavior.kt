package animal.task

import java.util.ArrayDeque
import rs.lib.mp.geom.Point2D

/**
 * Walks the actor along the waypoint graph to a node (or through a list of nodes in turn), with
 * an optional offset at the last one: it expands into one move per node of the route, placed at
 * the front of the actor's commands, then ends. Unless continuous, the walk ends with the gait's
 * stop clip where the actor has one.
 */
open class LoopBehavior(
    private val targets: List<Int>,
    private val offset: Point2D?,
    private var continuous: Boolean
) : AnimalTask() {

    constructor(node: Int) : this(listOf(node), null, false)

    constructor(node: Int, offset: Point2D) : this(listOf(node), offset, false)

    constructor(node: Int, offset: Point2D, continuous: Boolean) : this(listOf(node), offset, continuous)

    constructor(nodes: Array<Int>) : this(nodes.toList(), null, false)

    override val name: String
        get() = "routeToNode($targets, offset=$offset)"

    fun setContinuous(continuous: Boolean) {
        this.continuous = continuous
    }

    /** The move of one step of the route; [moveMode] is MOVE_OFFSET for the last node when there is an offset. */
    open fun createMove(onNode: Int, moveMode: MoveAction.MoveMode): MoveAction = MoveAction(onNode, moveMode)

    override fun start() {
        val actor = actor()
        val waypoints = actor.waypoints
        val route = ArrayList<Int>()
        // The route starts from the node findNode gives for the actor's position.
        var from = waypoints.findNode(actor.getRelativeOffset()).id
        for (target in targets) {
            // Each leg starts where the one before ended, so a list of targets is walked in order.
            route.addAll(path(from, target))
            from = target
        }
        // Makes sure the route is not empty and ends on the last target, even when the actor
        // already stands there. targets must not be empty, or last() throws.
        if (route.isEmpty() || route.last() != targets.last()) route.add(targets.last())
        val seq = ArrayList<AnimalTask>()
        // Only the first move has starts true; later ones go on from the move before. The last
        // node takes the offset when there is one.
        for ((i, node) in route.withIndex()) {
            val last = i == route.size - 1
            if (last && offset != null) {
                seq.add(createMove(node, MoveAction.MoveMode.MOVE_OFFSET).also { it.setOffset(offset) })
            } else {
                seq.add(createMove(node, MoveAction.MoveMode.MOVE))
            }
            (seq.last() as MoveAction).starts = i == 0
        }
        if (!continuous) {
            val stop = actor.baseAnimation + "/stop"
            // The stop clip is added only when the skeleton has it.
            if (actor.spine.state.hasAnimation(stop)) seq.add(AnimAction(stop))
        }
        // Inserted at the front, in order, so the route runs before anything already queued.
        actor.commands.addAll(0, seq)
        // Finishing hands over to the first move just put at the front.
        finish()
    }

    /** The nodes after [from] on a shortest route to [to] over the graph's edges (just [to] when none joins them). */
    private fun path(from: Int, to: Int): List<Int> {
        // Same node: there is nothing to walk.
        if (from == to) return emptyList()
        val edges = actor().waypoints.edges
        val previous = HashMap<Int, Int>()
        val queue = ArrayDeque<Int>()
        queue.add(from)
        // from maps to itself to mark it visited; the walk back stops at from before reading that
        // entry.
        previous[from] = from
        while (queue.isNotEmpty()) {
            val n = queue.poll()
            // Breadth-first, and a node's predecessor is fixed when the node is first seen, so the
            // route has the fewest edges.
            if (n == to) break
            for ((a, b) in edges) {
                // Edges are undirected: either end leads to the other.
                val next = if (a == n) b else if (b == n) a else continue
                if (!previous.containsKey(next)) {
                    previous[next] = n
                    queue.add(next)
                }
            }
        }
        // An unreachable target is walked to straight.
        if (!previous.containsKey(to)) return listOf(to)
        val result = ArrayList<Int>()
        var n = to
        while (n != from) {
            result.add(n)
            // Walks back from to through the predecessors. Edges 1-2 and 2-3, from 1 to 3, give
            // [3, 2], reversed to [2, 3].
            n = previous.getValue(n)
        }
        result.reverse()
        return result
    }
}

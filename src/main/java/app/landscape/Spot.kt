package app.landscape

import animal.flags.ScriptAnimal
import g7.Waypoints
import rs.lib.mp.geom.Point2D

/**
 * A place on a walk level: a waypoint node, or an explicit point (x, depth). Its links tell which
 * level transition can be taken from it, and by an animal with which facing.
 */
class Spot private constructor(private val node: Int, x: Float, private val z: Float) : ActorBehavior() {

    /** A spot at the waypoint node [node]. */
    constructor(node: Int) : this(node, Float.NaN, Float.NaN)

    /** A spot at the point ([x], depth [z]). */
    constructor(x: Float, z: Float) : this(-1, x, z)

    /** The x of an explicit spot (NaN for a node spot; see [reachX]). */
    val x: Float = x

    /**
     * Empty by default: a spot without links can be entered but leads nowhere, and getInfo then
     * returns null.
     */
    var links: Array<Link> = arrayOf()

    /** The angle the spot is approached at, in degrees. */
    var angle: Float = 0f
        private set

    fun setAngle(angle: Float) {
        this.angle = angle
    }

    /** A level transition ([transition] 3 or 4) that an animal facing [direction] can take here. */
    class Link(val transition: Int, val direction: Int) {
        /**
         * Exact match only; unlike SpotLayout.Spot, no facing value here stands for any facing.
         */
        fun allows(direction: Int): Boolean = this.direction == direction
    }

    /**
     * A node spot reads its position from the graph on every call; getNode throws
     * IllegalArgumentException for an id the graph lacks.
     */
    override fun targetX(waypoints: Waypoints): Float =
        if (node >= 0) waypoints.getNode(node).position.coords()[0] else x

    override fun yFor(waypoints: Waypoints): Float =
        if (node >= 0) waypoints.getNode(node).position.coords()[1] else z

    /** An explicit spot is walked through, not stopped at. */
    override fun shouldStop(): Boolean = node >= 0

    /** The point where [animal] enters the spot. */
    fun getEntryPoint(animal: ScriptAnimal): Point2D = positionFor(animal)

    /** Where the spot leads: the transition of its first link. */
    fun getInfo(): TargetSpot.TargetSpotInfo? = links.firstOrNull()?.let { TargetSpot.TargetSpotInfo(it.transition) }

    override fun toString(): String = if (node >= 0) "Spot(node $node)" else "Spot($x, $z)"

    companion object {
        /** The x at which [s] reaches [spot]. */
        fun reachX(s: VillageActor, spot: Spot): Float = spot.targetX(s.waypoints)
    }
}

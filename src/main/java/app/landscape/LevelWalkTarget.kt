package app.landscape

import animal.flags.ScriptAnimal
import g7.Waypoints

/**
 * A walk to a waypoint node of a level ([setNode]), shifted sideways by [setShiftX]; the animal walks
 * through it without stopping.
 */
class LevelWalkTarget(actor: ScriptAnimal) : ActorBehavior(actor) {
    /**
     * -1 means no node is set. canStart refuses it, and also any node the waypoints lack.
     */
    private var node = -1
    private var shiftX = 0f

    fun setNode(node: Int) {
        this.node = node
    }

    fun setShiftX(shiftX: Float) {
        this.shiftX = shiftX
    }

    /**
     * Only x is shifted: a node at x 200 with shift -15 gives 185, at the node's own depth.
     */
    override fun targetX(waypoints: Waypoints): Float = waypoints.getNode(node).position.coords()[0] + shiftX

    override fun yFor(waypoints: Waypoints): Float = waypoints.getNode(node).position.coords()[1]

    override fun shouldStop(): Boolean = false

    override fun canStart(animal: ScriptAnimal): Boolean = node >= 0 && animal.waypoints.hasNode(node) && super.canStart(animal)

    override fun toString(): String = "LevelWalkTarget(node $node, shift $shiftX)"
}

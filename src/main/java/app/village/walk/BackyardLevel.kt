/*
 * Sets up the backyard walk level with two spots, 11 and 15, both linked to transition 4.
 * placeOnEntry puts an arriving actor beside node 15 when it faces left and beside node 11
 * otherwise.
 */
package app.village.walk

import app.landscape.Spot
import app.landscape.VillageActor
import app.core.PlayerState

class BackyardLevel(distance: Float): WalkLevel(LevelType.BACKYARD, distance) {
    private val transitionAnim = WalkAnim("walk/transition/0_backyard_to_0_bench", true)

    init {
        val tempSpots = arrayOf(
                Spot(11).apply{
                    links = arrayOf(Spot.Link(4, 2))
                },
                Spot(15).apply{
                    links = arrayOf(Spot.Link(4, 1))
                }
        )
        setSpots( tempSpots)
    }

    override fun getTransitionAnim(): WalkAnim? {
        return transitionAnim
    }

    fun placeOnEntry(s: VillageActor) {
        val nodeId = if (s.direction == PlayerState.LEFT) 15 else 11
        val nodePoint = s.waypoints.getNode(nodeId).point
        // The actor sits 30 units plus its own width from the node, against its facing direction,
        // at the node's depth.
        s.spineActor.setWorldX(nodePoint.coords[0] - PlayerState.sign(s.direction) * (30+ s.spineActor.width))
        s.spineActor.setWorldZ(nodePoint.coords[1])
    }
}

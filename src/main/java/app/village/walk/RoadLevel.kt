package app.village.walk

import app.landscape.Spot

/**
 * The level of the road (node 5), the lowest one: the only way on is up to the tree level, by the
 * back animation.
 */
class RoadLevel(distance: Float): WalkLevel(LevelType.ROAD, distance) {
    private val toTreeAnim = WalkAnim("walk/transition/0_road_to_0_tree", false)

    init {
        // Two node-5 spots, one per facing, both leading on by transition 3, so either facing can
        // leave the road.
        setSpots(arrayOf(
                Spot(5).apply {
                    links = arrayOf(Spot.Link(3, 1))
                },
                Spot(5).apply {
                    links = arrayOf(Spot.Link(3, 2))
                }
        ))
    }

    override fun getBackAnim(): WalkAnim? {
        return toTreeAnim
    }
}

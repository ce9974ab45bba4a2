package app.village.walk

import app.landscape.Spot

/**
 * The level of the tree (node 8): up to the bench level by the back animation, down to the road
 * by the forward one.
 */
class TreeLevel(distance: Float): WalkLevel(LevelType.TREE, distance) {
    private val toBenchAnim = WalkAnim("walk/transition/0_tree_to_0_bench", false)
    private val toRoadAnim = WalkAnim("walk/transition/0_tree_to_0_road", false)

    init {
        // At node 8, facing 1 takes transition 3 and facing 2 takes transition 4; each spot allows
        // only its own facing.
        setSpots(arrayOf(
                Spot(8).apply {
                    links = arrayOf(Spot.Link(3, 1))
                },
                Spot(8).apply {
                    links = arrayOf(Spot.Link(4, 2))
                }
        ))
    }

    override fun getTransitionAnim(): WalkAnim? {
        return toRoadAnim
    }

    override fun getBackAnim(): WalkAnim? {
        return toBenchAnim
    }
}

/*
 * Builds the four walk levels, each at the depth of a waypoint node, and links every level back to
 * this map so that levels can reach their neighbours and the LifePart. getLevel looks a level up
 * by LevelType with a linear search. The typed accessors cast the found level lazily.
 */
package app.village.walk

import app.landscape.LifePart
import g7.Waypoints
import view.LandscapeView

class VillageMap(val life: LifePart) {
    private val levels: Array<WalkLevel>
    /**
     * This is lazy so the lookup and cast happen on first access, after levels is filled; a type
     * mismatch would throw ClassCastException at that point.
     */
    private val backyardLevel by lazy{
        findBackyard(this)
    }

    init {
        // Each depth is the second coordinate of a node: 11 for the backyard, 34 for the bench, 8
        // for the tree and 5 for the road. assets is a getter over life, so it works inside init.
        levels = arrayOf(
            BackyardLevel(assets.getNode(11).point.coords[1]),
            BenchLevel(assets.getNode(34).point.coords[1]),
            TreeLevel(assets.getNode(8).point.coords[1]),
            RoadLevel(assets.getNode(5).point.coords[1])
        )
        for (level in levels) {
            level.map = this
        }
    }

    private fun findBackyard(villageMap: VillageMap): BackyardLevel {
        return villageMap.getLevel(WalkLevel.LevelType.BACKYARD) as BackyardLevel
    }

    fun setupViews(view: LandscapeView) {
        levels.forEach{ it.setupView(view)}
    }

    fun getBackyard(): BackyardLevel {
        return backyardLevel
    }

    fun getLevel(id: WalkLevel.LevelType): WalkLevel {
        // This throws IllegalStateException when no level carries the id, for example UNDEF.
        return levels.find{it.id == id}?:error("no levels found")
    }

    val assets: Waypoints
        get() = life.waypoints

    private val roadLevel by lazy{
        findRoad(this)
    }
    val road: RoadLevel
        get() = roadLevel

    private fun findRoad(villageMap: VillageMap) = villageMap.getLevel(WalkLevel.LevelType.ROAD) as RoadLevel

    private val treeLevel by lazy{
        findTree(this)
    }

    private fun findTree(villageMap: VillageMap) = villageMap.getLevel(WalkLevel.LevelType.TREE) as TreeLevel

    private val benchLevel by lazy{
        findBench(this)
    }

    private fun findBench(villageMap: VillageMap) = villageMap.getLevel(WalkLevel.LevelType.BENCH)
}

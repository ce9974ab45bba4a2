/*
 * Models one walk level at a fixed depth (distance). It holds the level's spots and a walkRange
 * derived from the projector scale at that depth. It queues commands on a ScriptAnimal to bring it
 * into view, walk it across, pick a reachable spot or switch to a neighbouring level. setupView
 * must run before anything reads walkRange.
 */
package app.village.walk

import animal.flags.ScriptAnimal
import animal.task.AnimateBehavior
import animal.task.GoTask
import animal.task.VisitTask
import animal.task.ZTransitionTask
import app.landscape.LifePart
import app.landscape.Spot
import app.landscape.VillageActor
import rs.lib.mp.geom.Point2D
import app.core.PlayerState
import util.WalkRange
import view.LandscapeView
import kotlin.random.Random

abstract class WalkLevel(val id: LevelType, val distance: Float) {
    private var spots = arrayOf<Spot>()
    protected lateinit var walkRange: WalkRange
    private var forwardAnim: WalkAnim? = null
    private var backAnim: WalkAnim? = null

    /**
     * VillageMap's init assigns this; getNext, getPrevious and getLife throw
     * UninitializedPropertyAccessException if they run before that.
     */
    lateinit var map: VillageMap

    fun enterScene(s: ScriptAnimal) {
        // The entry spot lies on the walkRange edge opposite the facing direction. clampToView
        // first places the animal at least 100 units behind it.
        val entryPoint = Spot(getOppositeEdgeX(s.direction), distance)
        clampToView(s, entryPoint.x - PlayerState.sign(s.direction) * 100f, distance)
        s.addCmd(VisitTask(entryPoint))
    }

    open fun walkTo(s: ScriptAnimal) {
        // If the animal's off-viewport x lies past the far edge of walkRange, it first walks to
        // that edge (only if its world x has not passed it yet) and then runs. Every path ends
        // with a move to the off-viewport point at its current depth.
        val targetX = when(s.direction) {
            PlayerState.LEFT -> walkRange.min
            else -> walkRange.max
        }
        val currentX = s.spineActor.getCenterXOffViewport(s.direction)
        val currentY = s.spineActor.worldZ
        val forward = PlayerState.sign(s.direction).toFloat()
        if (forward*(currentX - targetX) > 0f) {
            if (forward*(targetX - s.spineActor.worldX) > 0f) {
                s.addCmd(GoTask(Point2D(targetX, currentY)))
            }
            s.addCmd(AnimateBehavior("run"))
        }
        s.addCmd(GoTask(Point2D(currentX, currentY)))
    }

    /** The facings of the level: its two directions and each level transition its spots lead to. */
    fun turnCount(): Int = 2 + spots.flatMap { spot -> spot.links.map { it.transition } }.distinct().size

    fun startTransition(s: ScriptAnimal, direction: Int) {
        when(direction) {
            // TO_NEXT plays getBackAnim and TO_PREVIOUS plays getTransitionAnim, each moving to
            // the target level's depth. The level id changes only through the callback queued
            // after that task. A missing animation throws.
            PlayerState.TO_NEXT -> {
                val levelTo = s.turnConfig.getNext()
                val transition = getBackAnim() ?: error("Required value was null.")
                s.addCmd(
                    ZTransitionTask(
                        transition.getAnimName(),
                        "motion",
                        levelTo.distance,
                        transition.isLoop
                    )
                )
                s.addCallbackCmd { s.level = levelTo.id }
            }
            PlayerState.TO_PREVIOUS -> {
                val levelTo = s.turnConfig.getPrevious()
                val transition = getTransitionAnim() ?: error("Required value was null.")
                s.addCmd(
                    ZTransitionTask(
                        transition.getAnimName(),
                        "motion",
                        levelTo.distance,
                        transition.isLoop
                    )
                )
                s.addCallbackCmd { s.level = levelTo.id }
            }
            else -> error("Unexpected direction=$direction")
        }
    }

    /**
     * The animal is put at targetZ, half its screen width beyond the chosen view edge, then kept
     * at least 100 units behind targetX. For example, with sign 1, targetX 300 and worldX 250, the
     * gap is 50, so worldX becomes 200. If it ends up outside walkRange, it runs to the target.
     */
    protected open fun clampToView(s: ScriptAnimal, targetX: Float, targetZ: Float) {
        val edgeIndex = PlayerState.edgeIndex(s.direction)
        s.spineActor.setWorldZ(targetZ)
        s.spineActor.setScreenX(
            getLife().getEdgeScreenX(edgeIndex) -
                    PlayerState.sign(s.direction) * s.spineActor.screenWidth / 2f
        )
        if ((targetX - s.spineActor.worldX) * PlayerState.sign(s.direction) < 100f) {
            s.spineActor.setWorldX(targetX - PlayerState.sign(s.direction) * 100f)
        }
        if (s.spineActor.worldX < walkRange.min || s.spineActor.worldX > walkRange.max) {
            s.addCmd( AnimateBehavior("run"))
            s.addCmd( GoTask(Point2D(targetX, targetZ)))
        }
    }

    open fun setupView(view: LandscapeView) {
        // 500 and −100 are divided by the projector scale at this depth. With scale 0.5, that
        // gives −200 ± 1000, so the range is −1200 to 800.
        val rangeBound = 500f / view.projector.getScale(distance)
        val center = -100f / view.projector.getScale(distance)
        walkRange = WalkRange(center - rangeBound, center + rangeBound)
    }

    fun collectReachable(s: VillageActor): Map<Int, Spot> {
        val currentEdgeMap = LinkedHashMap<Int, Spot>()
        for (spot in spots) {
            val sign = PlayerState.sign(s.direction)
            // Spots behind the actor along its facing are skipped. When two spots offer the same
            // transition, the later spot wins, but the key keeps its first insertion position.
            if (sign * (Spot.reachX(s, spot) - s.spineActor.getWorldX()) < 0f) continue

            for (link in spot.links) {
                if (PlayerState.linkValidator.check(link.transition)==false) continue
                if (!link.allows(s.direction)) continue // not accessible from the current direction
                currentEdgeMap[link.transition] = spot
            }
        }
        return currentEdgeMap
    }

    protected open fun getTransitionAnim(): WalkAnim? {
        return forwardAnim
    }

    fun getPrevious(): WalkLevel {
        return map.getLevel(id.getPrevious())
    }

    fun getEdgeX(direction: Int): Float {
        return if (direction == PlayerState.RIGHT) walkRange.max else walkRange.min
    }

    fun getOppositeEdgeX(direction: Int): Float {
        return if (direction == PlayerState.RIGHT) walkRange.min else walkRange.max
    }

    fun getLife(): LifePart = map.life

    fun getNext(): WalkLevel {
        return map.getLevel(id.getNext())
    }

    protected open fun getBackAnim(): WalkAnim? {
        return backAnim
    }

    fun findSpot(s: ScriptAnimal): Spot? {
        val spotMap = collectReachable(s)
        if (spotMap.isEmpty()) return null
        // A transition is picked uniformly at random and its spot returned. The result is null
        // when nothing is reachable.
        val spotId = spotMap.keys.elementAt(Random.nextInt(spotMap.size))
        return spotMap.getValue(spotId)
    }

    fun setSpots(spots: Array<Spot>) {
        this.spots = spots
    }

    class WalkAnim(private val animName: String, val isLoop: Boolean) {
        fun getAnimName(): String {
            return animName
        }
    }

    /**
     * The codes 0 to 3 match the declaration order, so entries[code ± 1] is the neighbouring
     * level. getPrevious throws at ROAD, and getNext throws at BACKYARD.
     */
    enum class LevelType(private val code: Int) {
        ROAD(0),
        TREE(1),
        BENCH(2),
        BACKYARD(3),
        UNDEF(-1);

        private var spots = arrayOf<Spot>()

        fun getPrevious(): LevelType {
            check(code > ROAD.code)
            return entries[code - 1]
        }

        fun getNext(): LevelType {
            check(code < BACKYARD.code) { "No way up" }
            return entries[code + 1]
        }
    }

    companion object {
    }
}

package app.landscape

import animal.flags.ScriptAnimal
import app.core.PlayerState
import app.village.walk.WalkLevel
import g7.Waypoints
import rs.lib.mp.geom.Point2D

/**
 * A target an animal walks to on a walk level (also called WalkTarget and TargetBehavior): where
 * it is, from which side the animal comes, and whether it stops there. A VisitTask walks the
 * animal to it.
 */
abstract class ActorBehavior(private val actor: ScriptAnimal?) {

    constructor() : this(null)

    /**
     * UNDEF means the target has no level of its own: canStart then lets any animal start, and
     * turnCount uses the animal's level.
     */
    private var level: WalkLevel.LevelType = WalkLevel.LevelType.UNDEF

    fun setLevel(level: WalkLevel.LevelType) {
        this.level = level
    }

    fun getLevel(): WalkLevel.LevelType = level

    /** The animal this target was made for (null for the spots of a walk level). */
    fun getActor(): ScriptAnimal? = actor

    /** The x the animal walks to. */
    abstract fun targetX(waypoints: Waypoints): Float

    /** The depth (world z) the animal walks at to reach the target. */
    abstract fun yFor(waypoints: Waypoints): Float

    fun positionFor(actor: VillageActor): Point2D = Point2D(targetX(actor.waypoints), yFor(actor.waypoints))

    /** The direction the animal comes in with, and the x it goes to. */
    open fun transitionFor(animal: ScriptAnimal): Pair<Int, Float> {
        val x = targetX(animal.waypoints)
        // Example: a target x of 120 with the animal at 150 gives dx -30, so it comes in facing
        // left (1).
        val dx = x - animal.getRelativeOffset().coords()[0]
        return Pair(PlayerState.directionOf(dx), x)
    }

    /** Whether the walk ends with a stop at the target. */
    open fun shouldStop(): Boolean = true

    /** Whether the animal must end exactly on the target. */
    open fun requiresExact(): Boolean = false

    /** Whether the turns at the target are played in place. */
    open fun isTurnInPlace(): Boolean = false

    /** The facings that the target's level has (the same count as its walk level's). */
    open fun turnCount(): Int {
        // Without an animal, or with no level known for either the target or the animal, two
        // facings are assumed.
        val animal = actor ?: return 2
        val level = if (level == WalkLevel.LevelType.UNDEF) animal.level else level
        if (level == WalkLevel.LevelType.UNDEF) return 2
        return animal.villageMap.getLevel(level).turnCount()
    }

    /** Whether [animal] can go for this target now: it is on the target's level. */
    open fun canStart(animal: ScriptAnimal): Boolean = level == WalkLevel.LevelType.UNDEF || animal.level == level

    /** Whether the animal this target was made for can go for it now. */
    open fun isValid(): Boolean {
        // A target made for no animal is always valid.
        val animal = actor ?: return true
        return canStart(animal)
    }
}

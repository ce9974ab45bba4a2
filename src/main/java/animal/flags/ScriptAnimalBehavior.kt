package animal.flags

import app.landscape.DirectedTargetBehavior
import app.landscape.SpotLayout
import app.village.walk.WalkLevel
import g7.Waypoints
import rs.lib.mp.script.Script

abstract class ScriptAnimalBehavior(script: ScriptAnimal, level: WalkLevel.LevelType) : DirectedTargetBehavior(script) {

    /**
     * The level is set while the base class is constructed, before any other initialiser here.
     */
    init {
        setLevel(level)
    }

    protected val script: ScriptAnimal
        get() = getActor() as ScriptAnimal

    fun createTurnAction(direction: Int): ScriptAnimal.TurnAction {
        val action = script.TurnAction(direction)
        // The turn-in-place flag is copied once at creation; later changes to isTurnInPlace() do
        // not affect this action.
        action.turnInPlace = isTurnInPlace()
        return action
    }

    /** The waypoint node of the spot; its depth is the spot's depth. */
    var z: Int = 0

    /** The x offset of the spot from its node. */
    var xo: Float = 0f

    /** Added to the node's depth, to stand just in front of (or behind) what is there. */
    var y: Int = 0

    /** The x span of the spot from node x + [xo]: where the animal may stop. */
    var range: Array<Float> = arrayOf(0f, 0f)

    /** What the animal does after the visit, by the facing it arrives with. */
    var spots: Array<SpotLayout.Spot> = arrayOf()

    /** The animal stops at a random point of [range] (else at its start), and the entries are taken in random order. */
    var randomStart: Boolean = false

    var loop: Boolean = false
        private set

    var flag: Boolean = false
        private set

    fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    fun setFlag(flag: Boolean) {
        this.flag = flag
    }

    private var stopX = Float.NaN

    /** Whether the spot can be visited now. */
    open fun isAvailable(): Boolean = true

    /** The script that the animal runs at the spot. */
    abstract fun createTask(): Script

    override val entries: List<SpotLayout.Spot>
        get() = if (randomStart) spots.toList().shuffled(script.getRandom()) else spots.toList()

    override fun script(): Script = createTask()

    override fun targetX(waypoints: Waypoints): Float {
        if (stopX.isNaN()) {
            val t = if (randomStart) script.getRandom().nextFloat() else 0f
            stopX = range[0] + (range[1] - range[0]) * t
        }
        return waypoints.getNode(z).position.coords()[0] + xo + stopX
    }

    override fun yFor(waypoints: Waypoints): Float = waypoints.getNode(z).position.coords()[1] + y

    override fun requiresExact(): Boolean = true

    override fun canStart(animal: ScriptAnimal): Boolean = isAvailable() && super.canStart(animal)
}

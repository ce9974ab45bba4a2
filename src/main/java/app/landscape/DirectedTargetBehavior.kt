package app.landscape

import animal.flags.ScriptAnimal
import rs.lib.mp.script.Script

/**
 * A target where the animal does something: a script runs there, and then the animal faces the
 * way (or takes the level transition) that an entry for its facing says.
 */
abstract class DirectedTargetBehavior(actor: ScriptAnimal?) : ActorBehavior(actor) {

    /** What the animal does after the visit, by the facing it arrives with. */
    abstract val entries: List<SpotLayout.Spot>

    /** Whether a script runs at the target. */
    open fun usesScript(): Boolean = true

    /** The script that runs at the target. */
    abstract fun script(): Script
}

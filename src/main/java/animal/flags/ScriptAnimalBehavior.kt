package animal.flags

import app.landscape.ActorBehavior
import app.village.walk.WalkLevel

abstract class ScriptAnimalBehavior(script: ScriptAnimal, level: WalkLevel.LevelType) : ActorBehavior(script) {

    /**
     * The level is set while the base class is constructed, before any other initialiser here.
     */
    init {
        setLevel(level)
    }

    private val script: ScriptAnimal
        get() = getActor() as ScriptAnimal

    fun createTurnAction(i: Int): ScriptAnimal.TurnAction {
        val action = animal.flags.TurnAction(i)
        // The turn-in-place flag is copied once at creation; later changes to isTurnInPlace() do
        // not affect this action.
        action.turnInPlace = isTurnInPlace()
        return action
    }
}

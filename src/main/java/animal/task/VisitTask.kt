/*
 * Sends an animal to an ActorBehavior target and then applies the facing the target asks for.
 * start() either places the actor straight at the target and visits at once, or queues a walk. The
 * walk is a walk animation, an optional overshoot and turn, a final GoTask configured by the
 * target, and a callback that runs visitTarget() after arrival. visitTarget() picks the direction
 * entry that matches the animal's facing. Through applyTargetIndex() it then starts a special
 * transition or a turn, in the script case only after the target's script has run.
 */
package animal.task

import app.landscape.DirectedTargetBehavior
import app.landscape.ActorBehavior
import app.landscape.VillageActor
import rs.lib.mp.geom.Point2D
import app.core.PlayerState
import animal.flags.ScriptAnimal
import animal.flags.ScriptAnimalBehavior

class VisitTask(private val target: ActorBehavior) : AnimalTask() {
    /**
     * When true, start() skips the walk and places the actor at the target directly.
     */
    private var positioned = false

    override val name: String
        get() = "Visit target $target"

    override fun start() {
        if (positioned) {
            actor().spineActor.setWorldPositionXZ(target.positionFor(actor()))
            visitTarget()
            finish()
        } else {
            // The walking path needs a ScriptAnimal; for any other actor the cast throws here.
            startWalkTo(actor() as ScriptAnimal)
            finish()
        }
    }

    private fun startWalkTo(animal: ScriptAnimal) {
        animal.setInertiaMode(VillageActor.InertiaMode.NO_INERTIA)
        val transition = target.transitionFor(animal)
        val direction = transition.first.toInt()
        val x = transition.second.toFloat()
        val pathY = target.yFor(animal.waypoints)

        animal.addCmd(AnimateBehavior("walk"))

        // To arrive facing the required way, the animal first walks 100 units past x in its
        // current heading, turns, then comes back. For example, with x 500 and facing sign +1 it
        // goes to 600 first.
        if (direction != animal.direction) {
            animal.addCmd(
                GoTask(
                    Point2D(
                        x + PlayerState.sign(animal.direction).toFloat()
                                * 100f, pathY
                    )
                )
            )
            animal.addCmd(animal.TurnAction(direction))
        }

        // The final approach takes its stop and exact flags from the target.
        val task = GoTask(Point2D(x, pathY))
        task.setStop(target.shouldStop())
        task.setExact(target.requiresExact())
        animal.addCmd(task)

        // The callback is queued last, so the visit runs only after the walk commands ahead of it.
        animal.addCallbackCmd { visitTarget() }
    }

    private fun visitTarget() {
        val animal = actor() as ScriptAnimal
        val behavior = target
        if (behavior !is DirectedTargetBehavior) {
            return
        }
        val list = behavior.entries
        // Only the first entry matching the current direction counts. If none matches, the index
        // is null and applying it later does nothing.
        val entry = list
            .filter { it.matchesNode(animal.direction) }
            .firstOrNull()
        val directionIndex = entry?.index

        if (!behavior.usesScript()) {
            applyTargetIndex(directionIndex)
            return
        }

        // The script path needs the target and the animal to agree on turn count; otherwise check
        // throws IllegalStateException.
        check(target.turnCount() == animal.turnConfig.turnCount())
        animal.addScriptCmd(behavior.script()) {
            // After the script, the logical direction is synced from the skeleton before the index
            // is applied.
            animal.setDirection(animal.spineActor.getDirection())
            applyTargetIndex(directionIndex)
        }
    }

    private fun applyTargetIndex(index: Int?) {
        if (index == null) return
        val animal = actor() as ScriptAnimal
        // Special indices start a turn-config transition. Other indices queue a turn only when
        // they differ from the current facing; the target builds that turn and must then be a
        // ScriptAnimalBehavior.
        if (PlayerState.isSpecial(index)) {
            animal.turnConfig.startTransition(animal, index)
        } else if (index != animal.direction) {
            animal.addCmd((target as ScriptAnimalBehavior).createTurnAction(index))
        }
    }
}

/*
 * Drives the cat sitting beside a fishing scene: it waits while fishing runs and sometimes steals
 * a fish or hands control to a sleeping-fisher script. Shared game events arrive through onEvent,
 * which stores interaction replies and reacts to a catch. The listening flag stays false until the
 * sit command from onStart has run. The busy flag blocks events while the steal sequence plays.
 * Each setup pass reads the fishing-time stamp and updates it when a steal starts, which limits
 * steals to one per minute.
 */
package app.cat.behavior

import animal.flags.ScriptAnimal.TurnAction
import animal.task.AnimAction
import animal.task.DuckHopAction
import rs.lib.mp.gl.actor.Actor
import app.event.EventBus
import app.event.EventBus.GameEvent
import app.game.GameState
import app.core.PlayerState
import app.landscape.VillageActor
import app.time.Clock
import app.village.script.FishingSleepScript
import rs.core.p

class FishingBehavior(actor: Actor) : CatScript(actor), EventBus.EventListener<GameEvent> {

    private var listening = false
    private var busy = false
    private var interactionResult = 0
    private var interactionTarget: VillageActor? = null

    init {
        hideOnFinish = false
    }

    override fun onFinish() {
        catController.setPose(Pose.STAND)
    }

    override fun unregisterListeners() {
        eventBus.unsubscribe(this)
    }

    override fun onSetup() {
        // Once fishing is no longer active, the cat stops listening, stands up and hops off.
        if (!eventBus.isActive("fishing")) {
            returnToIdle()
            return
        }
        val fishingSleepPossible = (eventBus.isActive("fishing_sleep")
                && Clock.now() - catController.getFishingTime() > 60_000L)
        if (!fishingSleepPossible) {
            // Just waiting
            addPlayAnimationCmd("sit/default")
            addDelayCmd(1_000L)
            return
        }
        val p = GameState.nextFloat()
        if (p < 0.5f) {
            // Half the time it asks for an interaction instead. If that is refused, this pass
            // queues nothing and setup runs again.
            tryStealFish()
            return
        }

        startFishingSequence()
    }

    private fun returnToIdle() {
        eventBus.unsubscribe(this)
        addCmd(CatChangePoseAction(Pose.STAND))
        addCmd(DuckHopAction())
    }

    private fun tryStealFish(): Boolean {
        // The reply is read right after dispatch, so only a response that reaches onEvent before
        // dispatch returns is seen, and only while listening and not busy.
        interactionResult = 0
        eventBus.dispatch(
            GameEvent("interaction_request", this, mask)
        )
        if (interactionResult == 1) {
            val target = checkNotNull(interactionTarget)
            addAnimation("scene/fisher/to_bucket")
            // The callback runs only after the walk to the bucket, so control passes to the sleep
            // script in order.
            addCallbackCmd { setController(FishingSleepScript(this, target)) }
            return true
        }
        return false
    }

    private fun startFishingSequence() {
        addCallbackCmd {
            // Setting busy makes onEvent ignore any catch announced while the stolen fish is
            // eaten, and the stamp starts the one-minute cooldown.
            busy = true
            catController.setFishingTime(Clock.now())
        }
        addAnimation("scene/fisher/to_bucket")
        addAnimation("scene/fisher/fishing_steal")
        addAnimation("scene/fisher/eat_fish")
        addCallbackCmd {
            // The cat turns back after eating, so the facing is flipped before it stands.
            direction = PlayerState.flip(direction)
            applyDirection()
            catController.setPose(Pose.STAND)
            busy = false
        }
        addScriptCmd(TrackIdleBehavior(spineActor))
        val turnAction = TurnAction(direction)
        turnAction.turnInPlace = true
        addCmd(turnAction)
        addCmd(CatChangePoseAction(Pose.SIT))
    }

    override fun onStart() {
        addCmd(CatChangePoseAction(Pose.SIT))
        addCallbackCmd { this.listening = true }
    }

    override fun registerListeners() {
        eventBus.subscribe("interaction_response", this)
        eventBus.subscribe("fishing", this)
        eventBus.subscribe("fishing_success", this)
    }

    override fun onEvent(event: GameEvent) {
        // Events that arrive before the initial sit or during a steal are dropped, not queued.
        if (!listening) return
        if (busy) return
        val type = event.getType()
        if (type == "interaction_response") {
            interactionResult = event.getValue()
            interactionTarget = event.sender
        } else if (type == "fishing_success") {
            p("cat, event: " + event.getType())
            // The current command is dropped so the success animation replaces it at once.
            removeCmd()
            val action = AnimAction("scene/fisher/fishing_success")
            action.setImmediate(true)
            switchCommand(action)
        }
    }
}

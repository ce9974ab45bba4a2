/*
 * Repeatedly asks, through an interaction_request event, to interact with one human. A response of
 * 1 hands control to a HumanScript. Otherwise it waits 10 to 19 seconds and asks again at the next
 * setup. It hears interaction_response only between doPlay and doPause, and it finishes once
 * getElapsedTime reaches 30.
 */
package actor.bench

import animal.task.WaitAction
import app.landscape.HumanType
import app.landscape.VillageActor
import app.event.EventBus
import app.village.script.HumanScript
import rs.lib.mp.gl.actor.Actor

class InteractionBehavior(actor: Actor, private val human: HumanType) : DogActor(actor) {

    init {
        setHideOnFinish(false)
    }

    private fun scheduleNextRequest() {
        val delay = (this.getRandom().nextInt(10, 20) * 1000L).toInt()
        this.addCmd(WaitAction(delay))
    }

    fun getHuman(): HumanType {
        return (this.human)
    }

    private fun requestInteraction(): Boolean {
        // Reset before dispatch, so only a response delivered during this dispatch counts.
        this.interactionResult = 0
        val gameEvent = EventBus.GameEvent("interaction_request", this, this.mask)
        this.eventBus.dispatch(gameEvent)
        if (this.interactionResult == 1) {
            val actor = this.interactionTarget
            if (actor == null) throw IllegalStateException("Required value was null.")
            this.setController(HumanScript(this, actor, this.human))
        }
        // Also true when a controller was set before this call.
        return this.getController() != null
    }

    override fun onReset() {
        this.scheduleNextRequest()
    }

    override fun doPlay() {
        this.eventBus.subscribe("interaction_response", this)
    }

    override fun onSetup() {
        if (this.getElapsedTime() >= 30.0F) {
            this.finish()
            return
        }
        if (this.requestInteraction()) {
            return
        }
        this.scheduleNextRequest()
    }

    override fun doPause() {
        this.unlisten()
    }

    override fun onEvent(event: Any?) {
        return this.onFetchEvent(event as EventBus.GameEvent)
    }

    private fun unlisten() {
        this.eventBus.unsubscribe("interaction_response", this)
    }

    override fun onFetchEvent(event: EventBus.GameEvent) {
        // Records the response's value and sender for requestInteraction to read right after its
        // dispatch returns.
        this.getLandscape().getContext().getThreadController().checkThread()
        super.onFetchEvent(event)
        if (event.getType() == "interaction_response") {
            this.interactionResult = event.getValue()
            this.interactionTarget = event.sender
        }
    }

    private var interactionTarget: VillageActor? = null
    private var interactionResult: Int = 0
}

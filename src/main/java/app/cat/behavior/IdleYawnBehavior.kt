package app.cat.behavior

import animal.task.WaitAction
import rs.lib.mp.gl.actor.Actor
import app.event.EventBus
import app.event.EventBus.GameEvent
import app.landscape.VillageActor
import app.time.Clock
import rs.lib.mp.geom.Point2D
import app.village.script.CatPetScript

/**
 * Cat script that yawns at random gaps, handing control to a petting script when another actor
 * answers an interaction request.
 */
class IdleYawnBehavior(actor: Actor) : CatScript(actor), EventBus.EventListener<GameEvent> {

    private var interactionResult = 0
    private var interactionTarget: VillageActor? = null

    init {
        hideOnFinish = false
    }

    private val grandma: Actor
        get() = rootScene.grandmaActor

    override fun onFinish() {
        catController.setLastGrandmaBenchTime(Clock.now())
    }

    override fun onSetup() {
        // After 60 seconds in this behavior it ends instead of queueing another yawn.
        if (elapsedTime >= 60f) {
            if (isRunning) {
                finish()
            }
            return
        }
        if (tryInteraction()) return
        addPlayAnimationCmd("idle/yawns_in_profile")
        scheduleYawn()
    }

    override fun registerListeners() {
        eventBus.subscribe("interaction_response", this)
    }

    override fun unregisterListeners() {
        eventBus.unsubscribe("interaction_response", this)
    }

    private fun scheduleYawn() {
        // Wait of 2 to 9 seconds, since the upper bound of nextInt is exclusive.
        val delay = random.nextInt(2, 10) * 1000L
        addCmd(WaitAction(delay.toInt()))
    }

    override fun onReset() {
        // A pair script resets the cat when it takes it over too (its AI is in by then): only a
        // cat on its own again ends here.
        if (isRunning && aiFunc == null) {
            finish()
        }
    }

    fun attachCat() {
        // Ratio of this cat's screen scale to the holder's, so the attached skeleton matches on
        // screen; the Y scale is negated.
        val catLayoutScale = catActor.screenScale / grandma.screenScale

        // Position of the cat's body in the slot, scaled to the holder's layout
        val catPos = Point2D(
            (bodyOffset.values()[0] + 10f) * catLayoutScale,
            (bodyOffset.values()[1] + 28f) * catLayoutScale
        )
        grandma.getSpineObject().attachSkeletonToSlot(
            "cat", "cat", 0f, -catLayoutScale, 0f, 0f, 0f,
            catPos.values()[0], catPos.values()[1], 0f, true, spineActor.getSpineObject()
        )

        // Hide animation's cat for a while
        spineActor.setVisible(false)
    }

    fun detachCat() {
        grandma.getSpineObject().removeSkeletonFromSlot("cat")

        // Show the animation's cat again after things are back where it belongs
        spineActor.setVisible(true)
    }

    val isCatHidden: Boolean
        get() = !spineActor.isVisible()

    private fun tryInteraction(): Boolean {
        // One petting a visit: once it is over the cat asks no more and yawns on.
        if (controller != null) return false
        interactionResult = 0
        // Any response arrives synchronously through onEvent during this dispatch.
        eventBus.dispatch(
            GameEvent("interaction_request", this, mask)
        )
        if (interactionResult == 1) {
            setController(CatPetScript(this, checkNotNull(interactionTarget)))
        }
        return controller != null
    }

    override fun onEvent(event: GameEvent) {
        landscape.getContext().getThreadController().checkThread()
        val t = event.getType()
        if (t == "interaction_response") {
            interactionResult = event.getValue()
            interactionTarget = event.sender
        }
    }

    companion object {
        private val bodyOffset: Point2D = Point2D(135f, 90f)
        val pivotOffset = Point2D(270f, 0f)
    }
}

/*
 * Drives a fishing scene: the actor walks to spot 18, or is placed there at once, starts fishing,
 * and then on each idle rolls for a plain idle, a nap, a failed cast or a catch. After 180 seconds
 * it finishes and walks away. Named events on eventBus ("fishing", "fishing_sleep",
 * "fishing_success") carry the shared state that onIdle and the event handler query through
 * isActive. The inner tasks show the catch or the trash through Spine attachments and slot colour
 * transforms. A golden-fish catch also drives a glare that moves from the hand to the bucket.
 */
package app.character

import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.MoveAction
import animal.task.MoveAction.MoveMode
import animal.task.PauseBehavior
import app.cat.behavior.FishingBehavior
import app.config.GameConfig
import rs.lib.mp.gl.actor.Actor
import app.event.EventBus
import app.event.EventBus.GameEvent
import app.landscape.VillageActor.ClearAction
import app.landscape.VillageActor
import app.math.ColorTransform
import app.math.ColorUtils
import app.math.Constants
import app.render.LightingUtils
import kotlin.random.Random

class FishingScene(controller: ActorController, actor: Actor, mask: Int) : BaseScene("grandpa_fishing", controller, actor, mask), EventBus.Listener {
    private var fishAlpha = 1f
    private var trashAlpha = 1f
    /**
     * Attachment name of the current catch; update checks it for "gold_fish" to choose the glare
     * path.
     */
    private var currentItem = ""
    /**
     * Set through setFishKind. The value "goldenFish" skips the walk in onEnter and makes the
     * first task a catch.
     */
    var requestedItem: String? = null
    /**
     * Makes the forced golden catch happen at most once. A later random roll can still pick
     * "gold_fish" from fishNames, but without the time jump.
     */
    private var goldenFishCaught = false
    /**
     * Set when a reply is sent. While it is set, onIdle keeps queuing the sleep idle as long as
     * "fishing_sleep" is active, instead of rolling 80%.
     */
    private var interactionRequested = false

    init {
        setDirection(2)
        setCharacterName("fisherman")
        actor.setZOrder(2)
        setMaxSpeed(1f)
    }

    /**
     * Before each task switch, once "fishing" is no longer active, hides the fish and trash slots
     * and clears both glare attachments, so no catch stays visible while leaving.
     */
    override fun switchCommand(v: AnimalTask) {
        if (isFishingFinished()) {
            setFishAlphaValue(0f)
            setTrashAlphaValue(0f)
            spine.setAttachment("glare", "")
            spine.setAttachment("glare_in_bucket", "")
        }
        super.switchCommand(v)
    }

    /**
     * Blends 0.9 s into the start clip and from the finish clip into the walk. A cut into the fail
     * clip has no blend.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return when {
            next == "fishing_start" -> 0.9f
            cur == "fishing_finish" && next == "walk_normal" -> 0.9f
            next == "fishing_fail" -> 0f
            else -> super.getMixDuration(cur, next)
        }
    }

    /** The fish asked for by a shot ("goldenFish"). */
    fun setFishKind(kind: String?) {
        requestedItem = kind
    }

    /** Fishing is over once the "fishing" event is cancelled. */
    private fun isFishingFinished(): Boolean = !eventBus.isActive("fishing")

    /**
     * Throws IllegalStateException if the event has no sender.
     */
    fun onInteractionRequest(event: GameEvent) {
        if (event.getType() == "interaction_request") {
            val source = event.sender ?: error("Required value was null.")
            // Replies only while the sleep animation is active; a request at any other time gets
            // no reply.
            if (source is FishingBehavior && eventBus.isActive("fishing_sleep")) {
                interactionRequested = true
                eventBus.dispatch(GameEvent("interaction_response", this, 1))
            }
        }
    }

    /**
     * Cancels both events so that any code checking isActive sees fishing and sleep as over.
     */
    override fun onFinish() {
        eventBus.unsubscribe(this)
        eventBus.cancel("fishing")
        eventBus.cancel("fishing_sleep")
    }

    /**
     * Past 180 s, it cancels "fishing" first, so switchCommand hides the props during the finish
     * tasks.
     */
    override fun onIdle() {
        if (elapsedTime > 180f) {
            eventBus.cancel("fishing")
            finishFishing()
            return
        }

        // While asleep, it stays asleep 80% of the time. Otherwise it ends the nap and falls
        // through, so a new action is also queued in the same idle.
        if (eventBus.isActive("fishing_sleep")) {
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                addCmd(SleepIdleBehavior())
                return
            }
            endSleep()
        }

        // Each branch draws a fresh number. Idle has a chance of 0.8, nap 0.2 × 0.3 = 0.06, fail
        // 0.2 × 0.7 × 0.3 = 0.042 (30% of that is cola), and catch 0.2 × 0.7 × 0.7 = 0.098.
        val roll = Random
        if (roll.nextFloat() < 0.8f) {
            addCmd(AnimAction("fishing_idle"))
        } else if (roll.nextFloat() < 0.3f) {
            startSleep()
        } else if (roll.nextFloat() < 0.3f) {
            if (roll.nextFloat() < 0.3f) {
                addCmd(FishingFailBehavior("fishing_fail_cola"))
            } else {
                addCmd(FishingFailBehavior("fishing_fail"))
            }
        } else {
            addCmd(FishingSuccessBehavior())
        }
    }

    /**
     * Only interaction requests are subscribed; onEvent casts whatever arrives to GameEvent.
     */
    override fun subscribeEvents() {
        eventBus.subscribe("interaction_request", this)
    }

    override fun onEnter() {
        eventBus.dispatch(VillageActor.TypedAnimCmd("fishing"))
        // With mask flag 1 set, or for a golden-fish request, the actor is placed at spot 18 at
        // once. Otherwise it walks there by way of spot 3.
        if (!hasMask(1) && requestedItem != "goldenFish") {
            removeCmd()
            addCmd(MoveAction(3, MoveMode.MOVE))
            addCmd(MoveAction(18, MoveMode.MOVE))
        } else {
            placeAt(18)
        }

        if (requestedItem == "goldenFish") {
            addCmd(FishingSuccessBehavior())
        } else {
            addCmd(FishingStartBehavior())
        }
    }

    override val scale: Float
        get() = GameConfig.actorScale * 1f

    override fun onEvent(e: Any?) = onInteractionRequest(e as GameEvent)

    /**
     * Queues the finish clip, a move to spot 2, a pause, clear and hop. A 4 s delay is set between
     * the pause and the clear.
     */
    private fun finishFishing() {
        addCmd(FishingFinishBehavior())
        addCmd(MoveAction(2, MoveMode.MOVE))
        addCmd(PauseBehavior())
        setDelay(4f)
        addCmd(ClearAction())
        addCmd(DuckHopAction())
    }

    private fun endSleep() {
        // Cancelled before the end clip is queued, so the next idle no longer takes the sleep
        // branch.
        eventBus.cancel("fishing_sleep")
        addPlayAnimationCmd("fishing_sleep_end")
    }

    private fun setFishAlphaValue(alpha: Float) {
        fishAlpha = alpha
        // Only the fourth entry of the transform varies; it carries the alpha.
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    private fun setTrashAlphaValue(alpha: Float) {
        trashAlpha = alpha
        // Both trash slots always get the same alpha.
        for (name in trashItems) {
            spine.setSlotColorTransform(name, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
        }
    }

    private fun startSleep() {
        // The sleep branch of onIdle depends on "fishing_sleep" being active.
        eventBus.dispatch(VillageActor.TypedAnimCmd("fishing_sleep"))
        addPlayAnimationCmd("fishing_sleep_start")
    }

    /**
     * start dispatches "fishing_success" and onEnd cancels it, so it brackets exactly one catch.
     */
    inner class FishingSuccessBehavior : AnimalTask() {
        private val label = "fishingSuccess"

        override fun onEnd() {
            super.onEnd()
            eventBus.cancel("fishing_success")
        }

        override val name get() = label

        override fun start() {
            eventBus.dispatch(VillageActor.TypedAnimCmd("fishing_success"))
            val track = playOnTrack(0, "fishing_success", false, false)
            // Picks one of four names at random; a pending golden request then overrides it once.
            currentItem = fishNames.random()
            if (requestedItem == "goldenFish" && !goldenFishCaught) {
                currentItem = "gold_fish"
                goldenFishCaught = true
                // Jump ahead to the moment the fish is pulled out
                (track ?: error("Required value was null.")).trackTime = 110.0f / 30f
            }
            spine.setAttachment("fish", currentItem)
            if (currentItem == "gold_fish") {
                spine.setAttachment("glare", "fx_0003_glare_1")
                spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spine.setAttachment("glare", "")
                spine.setAttachment("glare_in_bucket", "")
            }
            setFishAlphaValue(1f)
            setFishAlphaValue(-1f)
        }

        override fun update(elapsed: Float) {
            if (currentItem == "gold_fish") {
                // 293/30 ≈ 9.77 s of track time divides the in-hand phase from the in-bucket
                // phase.
                val trackDuration = 293f / 30f
                val entry = tracks[0] ?: error("Required value was null.")
                val fadeValue = Constants.ease(elapsedTime, 60f, 0.5f)
                val colorTransform = ColorUtils.copy(spine.requestColorTransform())
                // Starts from a copy of the skeleton colour, lit for this actor's distance, and
                // fades its alpha by fadeValue.
                LightingUtils.applyLight(landscape.lightSources, colorTransform, spineActor.distanceMeters, "light")
                val fadedColor = ColorUtils.blend(colorTransform, ColorTransform(1f, 1f, 1f, fadeValue))
                val time = entry.trackTime
                // The glare follows the fish in the hand, then moves to the bucket
                if (time < trackDuration) {
                    // In the hand, the glare shows at 75% of the faded colour, while the bucket
                    // glare and the bucket fish use the tints 0 and -1.
                    val glareColor = ColorUtils.blend(fadedColor, ColorTransform(1f, 1f, 1f, 0.75f))
                    spine.setSlotColorTransform("fish", fadedColor, true)
                    spine.setSlotColorTransform("glare", glareColor, true)
                    spine.setSlotColorTransform("glare_in_bucket", ColorUtils.tint(0f))
                    spine.setSlotColorTransform("fish_in_bucket", ColorUtils.tint(-1f))
                } else {
                    val progressValue = Constants.inverseLerp(time, entry.trackDuration, trackDuration)
                    val bucketGlareColor = ColorUtils.blend(fadedColor, ColorTransform(1f, 1f, 1f, progressValue * 0.75f))
                    spine.setSlotColorTransform("fish_in_bucket", fadedColor, true)
                    spine.setSlotColorTransform("glare", ColorUtils.tint(0f))
                    spine.setSlotColorTransform("glare_in_bucket", bucketGlareColor, true)
                    setFishAlphaValue(-1f)
                }

                if (!GameConfig.isDebug) {
                    // Outside debug builds, it adds a warm tint that rises smoothly between 192/30
                    // = 6.4 s and 449/30 ≈ 14.97 s.
                    val brightnessFactor = Constants.smoothStep(time, 192f / 30f, 449f / 30f)
                    val chunk = spine.requestColorTransform()
                    val warmTint = ColorTransform(1f, 0.9f, 0.3f, fadeValue * brightnessFactor * 0.5f)
                    LightingUtils.applyLight(landscape.lightSources, chunk, spineActor.distanceMeters, "ground")
                    // Each channel gains its tint value times the tint alpha. With fadeValue and
                    // brightnessFactor both 1, the alpha is 0.5, so red gains 0.5, green 0.45 and
                    // blue 0.15.
                    chunk[0] = chunk[0] + warmTint.values[0] * warmTint.values[3]
                    chunk[1] = chunk[1] + warmTint.values[1] * warmTint.values[3]
                    chunk[2] = chunk[2] + warmTint.values[2] * warmTint.values[3]
                    spine.applyColorTransform()
                }
            } else {
                // For an ordinary catch, both glare slots and the bucket fish get the tints 0 and
                // -1 on every frame.
                spine.setSlotColorTransform("glare", ColorUtils.tint(0f), true)
                spine.setSlotColorTransform("glare_in_bucket", ColorUtils.tint(0f))
                spine.setSlotColorTransform("fish_in_bucket", ColorUtils.tint(-1f))
            }
            updateTrack(0, elapsed)
        }
    }

    inner class FishingStartBehavior : AnimAction("fishing_start") {
        private val label = "startFishing"

        override val name get() = label

        /**
         * Turns to direction 2 and resets the animation before the base start plays the clip.
         */
        override fun start() {
            setDirection(2)
            resetAnimation()
            super.start()
        }
    }

    inner class FishingFailBehavior(name: String) : AnimAction(name) {
        private val label = "fishingFail"
        /**
         * The name property returns "fishingFail", so the clip name passed in is kept here.
         */
        private val animName = name

        override val name get() = label

        override fun start() {
            super.start()
            // The cola clip always shows the cola attachment. Other fails draw from junkItems,
            // which also contains "cola".
            val attachment = if (animName == "fishing_fail_cola") {
                "cola"
            } else {
                junkItems.random()
            }
            for (name in trashItems) {
                spine.setAttachment(name, attachment)
            }
            setTrashAlphaValue(1f)
            setTrashAlphaValue(-1f)
        }
    }

    inner class FishingFinishBehavior : AnimAction("fishing_finish") {
        private val label = "stopFishing"

        override val name get() = label

        override fun start() {
            setDirection(2)
            resetAnimation()
            super.start()
        }

        override fun update(elapsed: Float) {
            // The block passed to updateTrack turns the actor to direction 1 and resets the
            // animation.
            updateTrack(0, elapsed) {
                setDirection(1)
                resetAnimation()
            }
        }
    }

    inner class SleepIdleBehavior : AnimAction("fishing_sleep_idle") {
        private val label = "fishing_sleep_idle"

        override val name get() = label

        override fun start() {
            // The snore plays each time this task starts, so once per queued sleep idle.
            playSound("snore.ogg")
            super.start()
        }
    }

    /**
     * The two accessors return the same lists that the tasks draw from.
     */
    companion object {
        private val trashItems = listOf("garbage", "garbage2")
        private val junkItems = listOf("banka", "boot", "cola")
        private val fishNames = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

        /** The fish a catch may bring. */
        fun rollFishType(): List<String> = fishNames

        /** The junk a failed cast may bring. */
        fun getGarbage(): List<String> = junkItems
    }
}

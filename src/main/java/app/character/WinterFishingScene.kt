/*
 * Runs a character through a winter ice-fishing scene. onEnter queues positioning, the start and
 * hole-drilling animations and bucket placement. onIdle is then polled and uses random rolls to
 * pick the next step, until more than 180 seconds of elapsed time have passed and finishActions
 * queues the wrap-up. A sleep state is kept as the "fishing_sleep" command on the event bus, and
 * handleInteraction and onIdle both check whether it is active. PlayAnimationAction picks the
 * caught fish into selectedFish, which its update reads to light a gold fish.
 */
package app.character

import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.PauseBehavior
import rs.lib.mp.gl.actor.Actor
import app.cat.behavior.FishingBehavior
import app.config.GameConfig
import app.landscape.VillageActor
import app.landscape.VillageActor.ClearAction
import app.landscape.VillageActor.IdleMode
import animal.task.SetStateAction
import app.event.EventBus
import app.math.ColorTransform
import rs.lib.mp.geom.Point2D
import app.math.Constants
import app.math.ColorUtils
import kotlin.random.Random

class WinterFishingScene private constructor(parent: ActorController, actor: Actor, index: Int)
    : BaseScene("grandpa_winter_fishing", parent, actor, index), EventBus.Listener {
    /**
     * Set when an interaction request is answered during sleep and never reset here, so afterwards
     * every idle tick with "fishing_sleep" active queues another SleepAction.
     */
    private var interactionHandled = false
    /**
     * Attachment name rolled at the start of a success animation; it stays empty until the first
     * success.
     */
    private var selectedFish = ""

    /**
     * Queues the finish animation, then LoopBehavior(2), PauseBehavior, ClearAction and
     * DuckHopAction, in that order.
     */
    private fun finishActions() {
        addCmd(PlayAnimationAction("winter_fishing/finish"))
        addCmd(LoopBehavior(2))
        addCmd(PauseBehavior())
        addCmd(ClearAction())
        addCmd(DuckHopAction())
    }

    /**
     * Cancels the sleep command first, so isActive("fishing_sleep") is false from here on, then
     * restores random idling and plays the wake-up animation.
     */
    private fun finishSleep() {
        eventBus.cancel("fishing_sleep")
        setIdleMode(IdleMode.RANDOM)
        addPlayAnimationCmd("winter_fishing/sleep/finish")
    }

    /**
     * Dispatches the "fishing_sleep" command that onIdle and handleInteraction check, and sets
     * idle mode to NONE while asleep.
     */
    private fun startSleep() {
        eventBus.dispatch(VillageActor.TypedAnimCmd("fishing_sleep"))
        setIdleMode(IdleMode.NONE)
        addPlayAnimationCmd("winter_fishing/sleep/start")
    }

    override fun onCreate() {
        super.onCreate()
        // The bucket is created hidden and joins the scene container only after loading; the start
        // animation takes it, and addActor places it again in onEnter and during the finish
        // animation.
        val bucket = Actor(landscape)
        bucket.apply {
            visible = false
            name = "bucket"
            setSkeletonDir("grandpa")
            setAtlasDir("grandpa")
            setSkeletonFiles(arrayOf("bucket.skel"))
            setAnimationDir("animation")
            setScale(1.0f)
            // Once loaded, the bucket joins the scene unless it is already gone
            onLoaded {
                if (!rootScene.isDisposed) rootScene.container.addChild(bucket)
            }
        }
    }

    override fun onPrepare(event: AnimalTask) {
        // Clears the garbage, fish and glare slots so nothing from an earlier catch or fail shows
        // when the scene starts.
        spine.setAttachment("garbage", "")
        spine.setAttachment("fish", "")
        spine.setAttachment("fx_0003_glare_3", "")
        super.onPrepare(event)
    }

    fun handleInteraction(evt: EventBus.GameEvent) {
        if (evt.getType() == "interaction_request") {
            // A request with a null target throws IllegalStateException.
            val sender = evt.target ?: throw IllegalStateException("Required value was null.")
            // An interaction request from FishingBehavior is only answered while the sleep
            // command is active.
            if (sender is FishingBehavior && eventBus.isActive("fishing_sleep")) {
                interactionHandled = true
                eventBus.dispatch(EventBus.GameEvent("interaction_response", this, 1))
            }
        }
    }

    override fun getMixDuration(from: String, to: String): Float {
        // These four animations cut in with zero mix time; all other transitions use the base
        // mixing.
        if (to in arrayOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola")) return 0.0f
        return super.getMixDuration(from, to)
    }

    override fun onFinish() {
        // Cancels both bus commands so a scene that ends during sleep does not leave
        // "fishing_sleep" running.
        eventBus.unsubscribe(this)
        eventBus.cancel("fishing")
        eventBus.cancel("fishing_sleep")
    }

    override fun onIdle() {
        val time = elapsedTime
        if (time > 180.0f) {
            eventBus.cancel("fishing")
            finishActions()
            return
        }
        if (eventBus.isActive("fishing_sleep")) {
            // While asleep, the character stays asleep if an interaction was handled, or else with
            // 80% chance; otherwise it wakes and falls through to the normal roll in the same
            // tick.
            if (interactionHandled || Random.nextFloat() < 0.8f) {
                addCmd(SleepAction())
                return
            }
            finishSleep()
        }
        // Overall odds per idle tick: idle 0.8, start sleep 0.2×0.3 = 0.06, cola fail 0.14×0.3×0.3
        // = 0.0126, plain fail 0.14×0.3×0.7 = 0.0294, success 0.14×0.7 = 0.098, summing to 1.
        val random = Random
        val idleRoll = random.nextFloat()
        if (idleRoll < 0.8f) {
            addCmd(PlayAnimationAction("winter_fishing/idle"))
            return
        }
        val sleepRoll = random.nextFloat()
        if (sleepRoll < 0.3f) {
            startSleep()
            return
        } else {
            val failRoll = random.nextFloat()
            if (failRoll < 0.3f) {
                if (random.nextFloat() < 0.3f) {
                    addCmd(FailAction("winter_fishing/fail_cola"))
                    return
                }
                addCmd(FailAction("winter_fishing/fail"))
                return
            }
            addCmd(PlayAnimationAction("winter_fishing/success"))
            return
        }
    }

    override fun subscribeEvents() {
        eventBus.subscribe("interaction_request", this)
    }

    override fun onEnter() {
        eventBus.dispatch(VillageActor.TypedAnimCmd("fishing"))
        // With mask 1 the character is placed via placeAt(18); otherwise it leaves home.
        if (hasMask(1)) {
            placeAt(18)
        } else {
            leaveHome()
        }
        // LoopBehavior(40) and SetStateAction(1) are queued ahead of the three start animations,
        // and the bucket is added last.
        addCmd(LoopBehavior(40))
        addCmd(SetStateAction(1))
        addCmd(PlayAnimationAction("winter_fishing/start"))
        addCmd(PlayAnimationAction("winter_fishing/drill_hole"))
        addCmd(PlayAnimationAction("winter_fishing/start_2"))
        addActor(1, 1, "bucket", null, 0.0f, 1.0f, Point2D(0.0f, -40.0f))
    }

    override val scale: Float get() {
        return GameConfig.actorScale * 1.0f
    }

    override fun onEvent(e: Any?) {
        // The cast throws for anything that is not a GameEvent; subscribeEvents registers only for
        // "interaction_request".
        val gameEvent = e as EventBus.GameEvent
        handleInteraction(gameEvent)
    }

    inner class PlayAnimationAction(private val animationName: String) : AnimalTask() {
        private val actionName = "action($animationName)"

        override val name: String get() {
            return actionName
        }

        override fun update(dt: Float) {
            // The extra lighting runs only during a success animation whose rolled fish is
            // "gold_fish".
            if (animationName == "winter_fishing/success" && selectedFish == "gold_fish") {
                // Gold fish: tint the fish and its glare, then cast a warm glow on the ground
                val glareEndTime = 185 / 30.0f
                val entry = trackEntries[0] ?: throw IllegalStateException("Required value was null.")
                val fadeIn = Constants.ease(elapsedTime, 60.0f, 0.5f)
                val lightTransform = ColorUtils.copy(spine.requestColorTransform())
                landscape.lighting.applyLight(lightTransform, actor.distanceMeters, "light")
                val fishTransform = ColorUtils.combine(lightTransform, ColorTransform(1.0f, 1.0f, 1.0f, fadeIn))
                val trackTime = entry.trackTime
                if (trackTime < glareEndTime) {
                    // The glare uses the fish transform combined with an extra 0.75 alpha factor.
                    val glareTransform = ColorUtils.combine(fishTransform, ColorTransform(1.0f, 1.0f, 1.0f, 0.75f))
                    spine.setSlotColorTransform("fish", fishTransform, true)
                    spine.setSlotColorTransform("fx_0003_glare_3", glareTransform, true)
                }
                // Ramps between 64/30 ≈ 2.13 and 213/30 = 7.1 of track time.
                val glowFactor = Constants.smoothStep(trackTime, 64 / 30.0f, 213 / 30.0f)
                val groundTransform = spine.requestColorTransform()
                // With fadeIn and glowFactor both at 1, the alpha is 0.5, so the ground gains 0.5,
                // 0.45 and 0.15 on its three colour components below.
                val glowColor = ColorTransform(1.0f, 0.9f, 0.3f, fadeIn * glowFactor * 0.5f)
                landscape.lighting.applyLight(groundTransform, actor.distanceMeters, "ground")
                groundTransform[0] += glowColor.components[0] * glowColor.components[3]
                groundTransform[1] += glowColor.components[1] * glowColor.components[3]
                groundTransform[2] += glowColor.components[2] * glowColor.components[3]
                spine.applyColorTransform()
            }
            // The callback given to updateTrack adds the bucket again, but only for the finish
            // animation.
            updateTrack(0, dt) {
                if (animationName == "winter_fishing/finish") {
                    addActor(1, 1, "bucket", null, 0.0f, 1.0f, Point2D(0.0f, -40.0f))
                }
            }
        }

        override fun start() {
            startPlayerAnimByFrame(0, animationName, false)
            val name = animationName
            if (name == "winter_fishing/start") {
                // The start animation takes the bucket that onCreate built and onEnter placed.
                takeActor("bucket")
            } else if (name == "winter_fishing/success") {
                val fishing = FishingScene
                // rollFishType() is called twice; a pick equal to the first entry of the second
                // call gets the fx_0003_glare_1 attachment.
                selectedFish = fishing.rollFishType().random(Random)
                spine.setAttachment("fish", selectedFish)
                if (selectedFish == fishing.rollFishType().first()) {
                    spine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                }
            }
        }
    }

    inner class FailAction(private val animationName: String) : AnimAction(animationName) {
        private val actionName = "fishingFail"

        override val name: String get() {
            return actionName
        }

        override fun start() {
            super.start()
            // fail_cola shows the cola attachment; any other fail shows a random entry from
            // FishingScene.getGarbage().
            val attachment = if (animationName == "winter_fishing/fail_cola") {
                "cola"
            } else {
                FishingScene.getGarbage().random(Random)
            }
            spine.setAttachment("garbage", attachment)
        }
    }

    inner class SleepAction : AnimAction("winter_fishing/sleep/default") {
        private val actionName = "winter_fishing/sleep/default"

        override val name: String get() {
            return actionName
        }

        override fun start() {
            // The snore sound starts before the base animation start.
            playSound("snore.ogg")
            super.start()
        }
    }

    companion object
}

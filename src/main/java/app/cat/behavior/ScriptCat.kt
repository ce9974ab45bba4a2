/*
 * Base for the cat's scripts. It sets walking parameters, maps animation names and progress to
 * movement speeds and blend times, and chooses the next behavior from the current walk level.
 * createBehavior dispatches to the bench, tree or backyard choice, and each may yield null when
 * nothing fits. Listener hooks wrap doStart and doFinish so subclasses subscribe and unsubscribe
 * around the script's run.
 */
package app.cat.behavior

import animal.flags.ScriptAnimal
import animal.flags.ScriptAnimalBehavior
import app.landscape.ActorBehavior
import app.landscape.LevelWalkTarget
import app.landscape.VillageActor
import app.village.walk.WalkLevel
import app.config.GameConfig
import app.core.PlayerState
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor
import app.time.Clock
import kotlin.random.Random

abstract class ScriptCat(actor: Actor) : ScriptAnimal("cat", actor, 0, null) {

    /**
     * While fadeTimer is positive, updateFade eases worldZ toward targetWorldZ.
     */
    private var fadeTimer = 0f
    private var targetWorldZ = 0f

    init {
        walkDistance = 60f
        runSpeed = 400f
        rotationMode = VillageActor.RotationMode.BY_ANIMATION
        // Gives each cat a speed factor in [0.9, 1.1), so cats walk at slightly different paces.
        walkSpeed = Random.nextFloat() * 0.2f + 0.9f
        setDampening(2f)
    }

    /**
     * Movement speed for an animation at a given progress from 0 to 1. Tracking walks give 0, and
     * several clips move only before or after a cutoff.
     */
    override fun computeTurnRate(animName: String, progress: Float): Float {
        if (animName.startsWith("walk/track")) {
            return 0f
        }
        val v = walkDistance * walkSpeed
        return when (animName) {
            "idle/shakes_off" -> if (progress > 0.75f) v else 0f
            "idle/turn_back_and_back" -> if (progress > 0.8f) v else 0f
            "walk/stop" -> if (progress < 0.75f) v else 0f
            "run/run_walk" -> {
                val p0 = runSpeed
                // Eases from runSpeed down to the walk speed v using the cube root of smoothstep
                // p²(3−2p). At progress 0.5 with v = 60, smoothstep is 0.5 and its cube root is
                // about 0.794, giving 400 − 340·0.794 ≈ 130.
                p0 + (v - p0) * Math.pow(
                    (progress * progress * (3 - 2 * progress)).toDouble(),
                    0.33333334f.toDouble()
                ).toFloat()
            }
            "run/stop" -> if (progress < 0.3f) runSpeed else 0f
            else -> super.computeTurnRate(animName, progress)
        }
    }

    /**
     * The first matching case wins. For example, walk/stop into any idle clip blends over 0.4.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return when {
            cur == "walk/0" && next == "walk/turn" -> 0.1f
            cur == "run/0" && next == "run/turn" -> 0.1f
            cur.startsWith("idle/") && next == "walk/start" -> 0.3f
            cur == "walk/stop" && next.startsWith("idle/") -> 0.4f
            cur == "walk/0" && next.startsWith("idle/") -> 0.25f
            cur.startsWith("idle/") && next == "walk/0" -> 0.25f
            // Leaving the grandma pet end clip never blends, whatever comes next.
            cur == "scene/grandma_pet/end" -> 0f
            else -> super.getMixDuration(cur, next)
        }
    }

    override fun onLoad() {
        super.onLoad()
        if (GameConfig.isDebug || getSpineActor().isDebug()) {
            getSpineActor().getDebugData().setAttachment("pivot", "spot_red")
        }
    }

    override fun afterUpdate() {
        super.afterUpdate()
        getSpine().getOnPostUpdate().dispatch()
    }

    override fun updateFade(elapsed: Long) {
        super.updateFade(elapsed)
        val dt = elapsed * 0.001f
        if (fadeTimer > 0f) {
            fadeTimer -= dt
            // dt is in seconds, and each frame keeps e^(−2dt) of the gap. At dt 0.016 that is
            // about 0.969, so the total decay depends only on elapsed time, not on the frame rate.
            val alpha = Math.exp(-dt.times(2f).toDouble()).toFloat()
            glActor.worldZ = targetWorldZ + (glActor.worldZ - targetWorldZ) * alpha
        }
    }

    /**
     * The stop clips use the same cutoffs as computeTurnRate (0.75 and 0.3), so the step distance
     * matches the speed curve.
     */
    override fun getAnimSpeedOf(animName: String): Float {
        return when (animName) {
            "walk/stop" -> computeStepDistance(animName, walkSpeed * walkDistance, 0.75f)
            "run/stop" -> computeStepDistance(animName, runSpeed, 0.3f)
            else -> super.getAnimSpeedOf(animName)
        }
    }

    override fun getBaseScale(): Float = GameConfig.actorScale

    /**
     * The TREE case can fall through without a pick. Fishing wins when valid, and a shake is tried
     * half the time unless tree_shake is active. The method then returns null, as it does for any
     * unhandled level.
     */
    override fun createBehavior(): ActorBehavior? {
        if (level == WalkLevel.LevelType.BENCH) {
            return chooseBenchTarget()
        }
        if (level == WalkLevel.LevelType.TREE) {
            val fishing = TreeSpot(this)
            if (fishing.isValid()) return fishing
            val shake = TreeShakeSpot(this)
            if (!eventBus.isActive("tree_shake") && Random.nextFloat() < 0.5f) {
                if (shake.canStart(this)) return shake
            }
        }
        if (level == WalkLevel.LevelType.BACKYARD) {
            return findBackyardTarget()
        }
        return null
    }

    private fun findBackyardTarget(): ActorBehavior? {
        val behavior = LevelWalkTarget(this)
        behavior.setLevel(WalkLevel.LevelType.BACKYARD)
        // Node 11 when facing direction 1, else 15; shifted sideways by 30 plus the actor width.
        behavior.setNode(if (direction == PlayerState.LEFT) 11 else 15)
        behavior.setShiftX(PlayerState.sign(direction) * (30 + glActor.width))
        // Even a startable backyard target is used only one time in five.
        return if (behavior.canStart(this) && Random.nextFloat() < 0.2f) behavior else null
    }

    /**
     * Checks in priority order. First comes the milk bowl when the tray is filled and the spot is
     * valid. Next is the grandma bench once enough time has passed since the last visit. Last is
     * the milk bowl when the tray is empty and enough time has passed since the last drink.
     */
    private fun chooseBenchTarget(): ScriptAnimalBehavior? {
        val tray = rootScene.getMilkTray()

        if (eventBus.isActive("milk_bowl") && tray.isFilled()) {
            val milkSpot = MilkBowlSpot(this)
            if (milkSpot.isValid()) return milkSpot
        }

        // The threshold is drawn anew on each call as 1000 times a value from 10 to 99, so it
        // ranges from 10000 to 99000 Clock.now() units.
        if (eventBus.isActive("grandma_bench") &&
            (Clock.now() - getCatController().getLastGrandmaBenchTime())
            > 1000 * Random.nextInt(10, 100)
        ) {
            return GrandmaBenchSpot(this)
        }

        // Here the draw is from 30 to 59, giving 30000 to 59000 units since the last drink.
        if (eventBus.isActive("milk_bowl") && !tray.isFilled() &&
            (Clock.now() - getCatController().getLastMilkTime())
            > 1000 * Random.nextInt(30, 60)
        ) {
            return MilkBowlSpot(this)
        }

        return null
    }

    override fun findActorAt(point: Point2D): VillageActor {
        return WalkToBehavior(getSpineActor(), point)
    }

    /**
     * Kotlin's cast throws ClassCastException if the spine actor's script is not an IdleActor.
     */
    fun getCatController(): IdleActor {
        val script = getSpineActor().getScript()
        return script as IdleActor
    }

    /**
     * The cat's clips by number, for [PlayAnim]: 2 turns back before walking on (FishingSleepScript
     * plays it after the cat has run off).
     */
    override val clips: Array<String> = arrayOf("idle/yawns_in_profile", "idle/shakes_off", "idle/turn_back_and_back")

    /**
     * The JVM name keeps this getter from clashing with the getCatController() function.
     */
    @get:JvmName("catControllerValue")
    val catController: IdleActor
        get() = getCatController()

    /** The cat's display actor, under the names the cat scripts use. */
    val glActor: Actor
        get() = spineActor

    val catActor: Actor
        get() = spineActor

    /** Subscribes the script's event listeners; called when the script starts. */
    open fun registerListeners() {
    }

    /** Unsubscribes what [registerListeners] subscribed; called when the script finishes. */
    open fun unregisterListeners() {
    }

    /**
     * Listeners are registered before the base start runs, and unregistered before the base finish
     * in doFinish.
     */
    override fun doStart() {
        registerListeners()
        super.doStart()
    }

    override fun doFinish() {
        unregisterListeners()
        super.doFinish()
    }

    companion object {
    }
}

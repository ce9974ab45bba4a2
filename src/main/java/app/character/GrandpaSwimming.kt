/*
 * Runs a swimming scene for a character that is either a grandpa or a duck, as set by isDuck, by
 * queuing tasks with addCmd. onStart places the hidden actor near waypoint node 2, queues an entry
 * toward node 18 chosen by mood and mask 1, and subscribes to "rain". onIdle then queues a jump, a
 * mood-scaled number of swim rounds, coming ashore and an exit tail, and onRainEvent can rebuild
 * that queue mid-scene. The inner tasks share targetX and velocityX: a swim-type task sets both in
 * start relative to node 18 and reads them in update to know when it has passed the target.
 */
package app.character

import animal.task.AnimalTask
import animal.task.AnimateBehavior
import animal.task.DuckHopAction
import animal.task.IdleAction
import animal.task.MoveAction
import animal.task.MoveAction.MoveMode
import animal.task.PauseBehavior
import animal.task.TimedSpineAction
import animal.task.WaitAction
import rs.lib.mp.gl.actor.Actor
import app.event.EventBus
import app.event.EventBus.GameEvent
import app.landscape.VillageActor.ClearAction
import app.landscape.StandAction
import rs.lib.mp.geom.Point2D
import app.mood.Mood
import sound.SoundEvent
import app.thread.Threads
import app.transition.Transition
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.random.Random
import kotlin.reflect.KClass
import rs.lib.mp.spine.SpineObject

/**
 * The frameOffset passed here goes to the base scene, but the override below reports 0 for the
 * duck.
 */
class GrandpaSwimming(
    controller: ActorController,
    actor: Actor,
    private val isDuck: Boolean,
    mood: Mood,
    frameOffset: Int = 0
) : BaseScene("grandpa_swimming", controller, actor, frameOffset), EventBus.Listener {
    /**
     * One-shot splash, created in onCreate; as a lateinit it must not be touched by any task
     * before onCreate has run.
     */
    private lateinit var splashActor: Actor
    /**
     * Looping wake that SwimAction shows and positions; dive, surface and try-water tasks hide it
     * again by zeroing its alpha every frame.
     */
    private lateinit var splashLoopActor: Actor
    /**
     * When set, chooseAnim returns this name for every move and getAnimationSpeed gives it run or
     * swim speed; only the duck mode tasks assign it.
     */
    private var animationName: String? = null
    /**
     * Set to 1/baseScale in init, so a baseScale of 0.5 gives 2 and the swimming loops listed in
     * getTrackSpeedScale play twice as fast.
     */
    private var speedFactor = 0f
    private lateinit var splashSound: SoundEvent
    /**
     * Shared target X for the duck swim, slide and sit-back tasks and SwimAction; each start
     * overwrites it, so only the running task's value matters.
     */
    private var targetX = 0f
    /**
     * Holds targetX minus the start X, and only its sign is read. For an actor at 300 heading to
     * 500 it is 200, so the task stops once worldX reaches 500 or more.
     */
    private var velocityX = 0f
    private val splashSpine: SpineObject get() = splashActor.spineObject
    private val splashLoopSpine: SpineObject get() = splashLoopActor.spineObject
    private val mood: Mood = mood
    override val frameOffset: Int get() = if (isDuck) 0 else super.frameOffset

    init {
        speedFactor = 1f / baseScale
        inertiaMode = InertiaMode.INERTIA
        // The starting state is drawn at random from the base scene's list on every construction.
        setInitialState(BaseScene.initialStates.random(Random))
    }

    override fun onCreate() {
        super.onCreate()
        splashActor = createSpine("water_pluh", "animation", 0.78124994f)
        splashLoopActor = createSpine("water_splash", "animation", 0.23437499f)
        // Both actors get names so they can be told apart from the character.
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"
    }

    /**
     * For "duck/walk" set through animationName the speed is swimSpeed times walkSpeed; "duck/run"
     * contains "run" and uses runSpeed instead.
     */
    override fun getAnimationSpeed(name: String, pc: Float): Float {
        if (name == "duck/krya_krya") {
            return 0.1f
        }
        if (name == animationName) {
            return if (name.contains("run")) runSpeed else swimSpeed * walkSpeed
        }
        return super.getAnimationSpeed(name, pc)
    }

    override fun getHomeInTransition(transitionMode: Int): Transition {
        if (isDuck) {
            return Transition("duck/home_in", "open_home_in")
        }
        return super.getHomeInTransition(transitionMode)
    }

    override fun getHomeOutTransition(allowCutoff: Boolean): Transition {
        if (isDuck) {
            return Transition("duck/home_out", "open_home_out")
        }
        return super.getHomeOutTransition(allowCutoff)
    }

    /**
     * Checks run top to bottom and the first match wins, so a next of "swimming/swim" always gets
     * 0, and the 0.5 blend applies only from swim to idle. A zero mix cuts the new animation in
     * without blending.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "swimming/float") {
            return 0f
        }
        if (next == "swimming/swim_start") {
            return 0.2f
        }
        if (next == "swimming/swim") {
            return 0f
        }
        if (next == "swimming/run") {
            return 0.3f
        }
        if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        }
        if (next == "duck/swimming_idle2") {
            return 0.8f
        }
        if (next.contains("home_out")) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Events of other types are ignored, and a character already climbing out keeps its current
     * plan.
     */
    fun onRainEvent(event: GameEvent) {
        if (event.getType() != "rain") {
            return
        }
        if (listOf<KClass<*>>(
                ComeAshoreAction::class,
                DuckComeAshoreAction::class
            ).contains(stateClass)) {
            return
        }
        // Rain drops the queued plan and builds a route ashore that ends like onIdle.
        removeCmd()
        // The walk behaviour is queued first, for the duck as well as the grandpa.
        addCmd(AnimateBehavior("walk"))
        // When the current state is a jump or water test, a fresh instance is queued, so the
        // character still finishes entering the water before turning back.
        if (stateClass == JumpAction::class) {
            addCmd(JumpAction())
        } else if (stateClass == TryWaterAction::class) {
            addCmd(TryWaterAction())
        }
        // The ashore route is only added while waiting or while running a scene task other than
        // the water test, the home run-out and the duck mode setters; otherwise the queue goes
        // straight to the exit tail.
        if (setOf<KClass<*>>(WaitAction::class).contains(stateClass) || (actionClasses.contains(
                stateClass
            ) && !listOf<KClass<*>>(
                TryWaterAction::class,
                HomeRunOutAction::class,
                DuckSetModeRunAction::class,
                DuckSetModeWalkAction::class
            ).contains(stateClass))) {
            if (isDuck) {
                // DuckFlipAction(0) aims for direction 1, after which the duck swims to 90 past
                // node 18 and climbs out.
                addCmd(DuckFlipAction(0))
                addCmd(DuckSwimAction(90))
                addCmd(DuckComeAshoreAction())
            } else {
                // An underwater grandpa surfaces first. One swimming in direction 2 dives and
                // surfaces with SurfaceAction(0), which sets direction 1, so he turns back.
                if (stateClass == DiveAction::class || stateClass == WaitAction::class) {
                    addCmd(SurfaceAction(0))
                } else if (direction == 2) {
                    addCmd(DiveAction())
                    addCmd(SurfaceAction(0))
                }
                addCmd(SwimAction(140))
                addCmd(IdleSwimAction(500))
                addCmd(ComeAshoreAction())
            }
        }
        // The same exit tail as onIdle, so rain and normal play leave the scene the same
        // way.
        addCmd(MoveAction(2, MoveMode.MOVE))
        addCmd(PauseBehavior())
        addCmd(ClearAction())
        addCmd(DuckHopAction())
        // Switching to IdleAction replaces the task that was running when the rain arrived, so the
        // rebuilt queue takes over.
        switchCommand(IdleAction())
    }

    override fun onFinish() {
        super.onFinish()
        // Unsubscribing here matches the subscribe at the end of onStart, and both splash actors
        // are released.
        eventBus.unsubscribe(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun onIdle() {
        addCmd(JumpAction())
        // Rounds equal intensity times 5, rounded, and at least 1. An intensity of 0.3 gives 1.5,
        // which rounds to 2 rounds; an intensity of 0 still gives 1.
        val toI = (mood.getIntensity() * 5f).roundToInt().coerceAtLeast(1)
        // Upper bound for the duck's waits: randomness 0 gives 6000 and randomness 1 gives 15000,
        // and nextInt excludes it, so waits run from 4000 to b minus 1 ms.
        val b = 6000 + (9000 * mood.getRandomness()).toInt()
        for (i in 0 until toI) {
            // A duck round swims to 350, then slides or sits back toward 750, may quack and flips.
            // Every round but the last then heads out to 200 and flips again, while the last swims
            // to 350 and slides to 90, near the exit.
            if (isDuck) {
                addCmd(DuckSwimAction(350))
                if (random.nextBoolean()) {
                    addCmd(DuckSlideAction(750))
                } else {
                    addCmd(DuckSitBackAction(750))
                    addCmd(WaitAction(random.nextInt(4000, b)))
                }
                if (random.nextBoolean()) {
                    addCmd(DuckQuackAction())
                }
                addCmd(DuckFlipAction(0))
                if (i < toI - 1) {
                    addCmd(DuckSwimAction(450))
                    if (random.nextBoolean()) {
                        addCmd(DuckSlideAction(200))
                    } else {
                        addCmd(DuckSitBackAction(200))
                        addCmd(WaitAction(random.nextInt(4000, b)))
                    }
                    addCmd(DuckFlipAction(1))
                } else {
                    addCmd(DuckSwimAction(350))
                    addCmd(DuckSlideAction(90))
                }
            } else {
                // A grandpa round surfaces facing direction 2, idles, swims out to 550 and dives,
                // then surfaces facing direction 1, idles, swims back to 120 and dives again.
                addCmd(WaitAction(random.nextInt(3000, 5000)))
                addCmd(SurfaceAction(1))
                addCmd(IdleSwimAction(random.nextInt(1000, 5000)))
                addCmd(SwimAction(550))
                addCmd(DiveAction())
                addCmd(WaitAction(random.nextInt(3000, 5000)))
                addCmd(SurfaceAction(0))
                addCmd(IdleSwimAction(random.nextInt(1000, 5000)))
                addCmd(SwimAction(120))
                addCmd(DiveAction())
            }
        }
        if (isDuck) {
            addCmd(DuckComeAshoreAction())
        } else {
            // The last round leaves the grandpa under water, so he waits and surfaces before
            // climbing out.
            addCmd(WaitAction(500))
            addCmd(SurfaceAction(0))
            addCmd(ComeAshoreAction())
        }
        // The exit tail moves to node 2, pauses, clears and hops; onRainEvent queues the same four
        // steps.
        addCmd(MoveAction(2, MoveMode.MOVE))
        addCmd(PauseBehavior())
        addCmd(ClearAction())
        addCmd(DuckHopAction())
    }

    override fun onStart() {
        // The start position sits 2 units in z from node 2 and stays hidden until an entry task
        // makes the actor visible.
        val point = waypoints.getNode(2).position
        actor.worldX = point.values[0]
        actor.worldZ = point.values[1] + 2f
        actor.visible = false
        splashSound = landscape.sounds.load("village/village_splash.ogg")
        // With mask 1 the character spawns at node 18 already facing direction 2, and each branch
        // below skips its entry walk or run.
        if (hasMask(1)) {
            spawnAtNode(18, 0f, 40f)
            direction = 2
        }
        // In rain the duck runs to node 18 and then switches to walk mode, while the grandpa runs
        // out of the home and then walks.
        if (mood.isRainy) {
            if (isDuck) {
                if (!hasMask(1)) {
                    enterScene()
                    addCmd(DuckSetModeRunAction())
                    val moveAction = MoveAction(18, MoveMode.MOVE_OFFSET)
                    moveAction.setOffset(Point2D(0f, 40f))
                    addCmd(moveAction)
                }
                addCmd(DuckSetModeWalkAction())
            } else {
                if (!hasMask(1)) {
                    addCmd(PauseBehavior())
                    addCmd(StandAction())
                    addCmd(HomeRunOutAction())
                    addCmd(AnimateBehavior("run"))
                    val moveOutAction = MoveAction(18, MoveMode.MOVE_OFFSET)
                    moveOutAction.setOffset(Point2D(0f, 40f))
                    addCmd(moveOutAction)
                }
                addCmd(AnimateBehavior("walk"))
            }
        } else if (isDuck) {
            if (!hasMask(1)) {
                enterScene()
                addCmd(DuckSetModeWalkAction())
                val moveAction = MoveAction(18, MoveMode.MOVE_OFFSET)
                moveAction.setOffset(Point2D(0f, 40f))
                addCmd(moveAction)
            }
            addCmd(DuckSetModeWalkAction())
        } else {
            if (!hasMask(1)) {
                enterScene()
                // A calm mood adds a pause before the walk, unless the character is busy.
                if (mood.isCalm && !isBusyNow) {
                    addCmd(PauseAction())
                }
                addCmd(AnimateBehavior("walk"))
                val moveAction = MoveAction(18, MoveMode.MOVE_OFFSET)
                moveAction.setOffset(Point2D(50f, 40f))
                addCmd(moveAction)
            }
            addCmd(TryWaterAction())
        }
        // The entry tasks are queued before the base onStart runs, and the rain subscription is
        // made last.
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    override fun onEvent(e: Any?) {
        // The cast expects the bus to deliver only GameEvent objects; anything else throws here.
        onRainEvent(e as GameEvent)
    }

    override fun chooseAnim(turn: Float, start: Boolean): String {
        val name = animationName
        if (name == null) {
            return super.chooseAnim(turn, start)
        }
        return name
    }

    override fun getTrackSpeedScale(track: Int, name: String): Float {
        // These swimming loops are scaled by speedFactor, and every other track uses the base
        // scale.
        return when (name) {
            "duck/swimming", "duck/swimming_idle", "swimming/swim", "duck/swimming_idle2" -> this.speedFactor
            else -> super.getTrackSpeedScale(track, name)
        }
    }

    // Plays the splash sound and shows the splash where the duck lands.
    private fun playSplash() {
        playSound(splashSound)
        splashActor.visible = true
        // Clearing the track first restarts the splash from its beginning even if a previous
        // splash is still playing.
        splashSpine.state.clearTrack(0)
        splashSpine.state.setAnimation(0, "animation", false)
    }

    inner class ComeAshoreAction : AnimalTask() {
        override val name = "comeAshore"

        override fun update(dt: Float) {
            // While the climb-out plays on track 0 the actor drifts toward lower X at 33 times
            // 1.5624999 units per second; the task ends when tracks[0] reports complete.
            if (spine.state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                actor.worldX -= dt * 33f * 1.5624999f
            }
            if (tracks[0]?.isComplete == true) {
                finish()
            }
        }

        override fun start() {
            // The point's two components go to velocity indices 0 and 2, so both the X and Z
            // speeds are zeroed before climbing out.
            val stop = Point2D(0f)
            velocity.values[0] = stop.values[0]
            velocity.values[2] = stop.values[1]
            playAnimation("swimming/get_out_of_water", false)
            // The shake is passed an extra true flag after the climb-out, unlike the plain call
            // above it.
            playAnimation("swimming/shake_after_water", false, true)
        }
    }

    inner class DiveAction : AnimalTask() {
        override val name = "dive"

        override fun start() {
            playAnimation("swimming/dive", false)
            // The splash is placed at the diver's X, at height 10 and one unit lower in Z, and its
            // "animation2" is queued to start after a 0.6 delay.
            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1f
            val splashTask = splashSpine
            splashTask.state.clearTrack(0)
            splashSpine.state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun update(dt: Float) {
            splashLoopSpine.alpha = 0f
            val trackEntry = tracks[0]
            if (trackEntry == null || trackEntry.isComplete) {
                finish()
            }
        }
    }

    inner class DuckComeAshoreAction : AnimalTask() {
        override val name = "duckComeAshore"

        override fun update(dt: Float) {
            // The duck version drifts at 33 units per second with no extra factor, and it has no
            // shake.
            if (spine.state.getCurrent(0)?.animationName == "duck/get_out_of_water") {
                actor.worldX -= dt * 33f
            }
            val c = tracks[0]?.isComplete
            if (c != null && c == true) {
                finish()
            }
        }

        override fun start() {
            val stop = Point2D(0f)
            velocity.values[0] = stop.values[0]
            velocity.values[2] = stop.values[1]
            playAnimation("duck/get_out_of_water", false)
        }
    }

    inner class DuckFlipAction(private val direction: Int) : AnimalTask() {
        override val name = "duckFlip"

        override fun update(dt: Float) {
            // The flip only brakes the actor, using a zero force with factor 0.2.
            applyForceVec(Point2D(0f), 0.2f, dt)
        }

        override fun start() {
            var targetDirection: Int
            // A parameter of 1 turns the duck to direction 2, and any other value turns it to
            // direction 1.
            targetDirection = if (direction == 1) {
                2
            } else {
                1
            }
            // The flip only plays when the heading actually changes. Otherwise the task ends at
            // once.
            if (this@GrandpaSwimming.direction != targetDirection) {
                this@GrandpaSwimming.direction = targetDirection
                // The rotation plays twice: after the first completes, the tracks are reset and it
                // plays again with zero mix. finish is posted to the thread controller rather than
                // called inside the completion callback.
                playAnimation("duck/rotation", false)?.runOnComplete {
                    resetTracks()
                    val entry = playAnimation("duck/rotation", false, false, true)
                    entry?.apply {
                        mixDuration = 0f
                        runOnComplete {
                            stage.threadController.post {
                                finish()
                            }
                        }
                    }
                }
            } else {
                // No flip is needed, so the queue moves on.
                finish()
            }
        }
    }

    inner class DuckQuackAction : AnimalTask() {
        override val name = "duckQuack"

        override fun update(dt: Float) {
            // Dampening is lowered to 0.2 for this one playTrack call and then restored, so other
            // tasks keep the default.
            val defDamp = dampening
            dampening = 0.2f
            playTrack(0, dt)
            dampening = defDamp
        }

        override fun start() {
            playAnimation("duck/krya_krya", false)
        }
    }

    inner class DuckSetModeRunAction : AnimalTask() {
        override val name = "duckSetModeRun"

        override fun start() {
            // The duck mode setters show the actor, switch locomotion, set animationName and
            // finish within start, taking no frames.
            actor.visible = true
            switchToRun()
            animationName = "duck/run"
            finish()
        }
    }

    inner class DuckSetModeWalkAction : AnimalTask() {
        override val name = "duckSetModeWalk"

        override fun start() {
            actor.visible = true
            switchToWalk()
            animationName = "duck/walk"
            finish()
        }
    }

    /**
     * Sit-back and slide differ only in their looping animation. Each brakes toward a stop and
     * ends by switching to IdleAction, instead of finish, once the target is passed or the X speed
     * drops below 0.1.
     */
    inner class DuckSitBackAction(private val offset: Int) : AnimalTask() {
        override val name = "duckSitBack"

        override fun update(dt: Float) {
            applyForceVec(Point2D(0f), 0.3f, dt)
            val isGameOver: Boolean
            if ((velocityX > 0f && actor.worldX >= targetX) || ((velocityX < 0f && actor.worldX <= targetX) || abs(
                    velocity.values[0]
                ) < 0.1f)
            ) {
                isGameOver = true
            } else {
                isGameOver = false
            }
            if (isGameOver) {
                switchCommand(IdleAction())
            }
        }

        override fun start() {
            // The target is node 18's X plus the offset, so an offset of 750 aims 750 units past
            // node 18.
            targetX = waypoints.getNode(18).position.values[0] + offset
            velocityX = targetX - actor.worldX
            playAnimation("duck/swimming_idle2", true)
        }
    }

    inner class DuckSlideAction(private val offset: Int) : AnimalTask() {
        override val name = "duckSlide"

        override fun update(dt: Float) {
            applyForceVec(Point2D(0f), 0.3f, dt)
            val isEnd: Boolean
            if ((velocityX > 0f && actor.worldX >= targetX) || ((velocityX < 0f && actor.worldX <= targetX) || abs(
                    velocity.values[0]
                ) < 0.1f)
            ) {
                isEnd = true
            } else {
                isEnd = false
            }
            if (isEnd) {
                switchCommand(IdleAction())
            }
        }

        override fun start() {
            targetX = waypoints.getNode(18).position.values[0] + offset
            velocityX = targetX - actor.worldX
            playAnimation("duck/swimming_idle", true)
        }
    }

    inner class DuckSwimAction(private val horizontalOffset: Int) : AnimalTask() {
        override val name = "duckSwim"

        override fun update(dt: Float) {
            // The push is walkSpeed times 2.5 in the direction of the target's sign, and the task
            // finishes only after crossing targetX.
            applyForceVec(Point2D(walkSpeed * 2.5f * sign(velocityX), 0f), 2f, dt)
            if ((velocityX > 0f && actor.worldX >= targetX) || ((velocityX < 0f && actor.worldX <= targetX))) {
                finish()
            }
        }

        override fun start() {
            targetX = waypoints.getNode(18).position.values[0] + horizontalOffset
            velocityX = targetX - actor.worldX
            playAnimation("duck/swimming", true)
        }
    }

    inner class HomeRunOutAction : AnimalTask() {
        override val name = "homeRunOut"

        override fun update(dt: Float) {
            val entry = tracks[0]
            if (entry == null) {
                finish()
                return
            }
            // After one second of track time the actor moves from Z 457 to 455.
            if (entry.trackTime > 1f) {
                actor.worldZ = 455f
            }
            // Since the end time is trackTime plus the remaining time, this ends the task when
            // less than 0.6 seconds remain, so the next move overlaps the run-out's tail.
            val entryEndTime = entry.trackTime + entry.trackRemainingTime
            if (entry.isComplete || entry.trackTime > entryEndTime - 0.6f) {
                finish()
            }
        }

        override fun start() {
            direction = 2
            resetTracks()
            val point = waypoints.getNode(2).position
            actor.worldX = point.values[0]
            actor.worldY = 0f
            actor.worldZ = 457f
            actor.visible = true
            // The character's run-out and the home's door animation start together, and the home
            // then loops "idle".
            playAnimation("home_out/home_out_run", false)
            landscape.homeAnimator.playOnce("open_home_out_run", baseScale)
            landscape.homeAnimator.setAnimation("idle", baseScale, true)
        }
    }

    /**
     * Plays the idle swim loop for the given duration; the timing comes from TimedSpineAction.
     */
    inner class IdleSwimAction(duration: Int) : TimedSpineAction(duration) {
        override val name = "idleSwim"

        override fun enter() {
            playAnimation("swimming/idle", true)
        }
    }

    inner class JumpAction : AnimalTask() {
        override val name = "jump"

        override fun update(dt: Float) {
            if (isDuck) {
                // The duck is pushed forward at swim speed during its jump, while the grandpa is
                // only braked.
                applyForceVec(Point2D(forceForSpeed(swimSpeed * walkSpeed), 0f), 2f, dt)
            } else {
                applyForceVec(Point2D(0f), 2f, dt)
            }
            val entry = tracks[0]
            if (entry == null || entry.isComplete) {
                // When the grandpa's jump ends he is moved 164.06248 units forward in X and the
                // splash shows at that spot.
                if (!isDuck) {
                    actor.worldX += 164.06248f
                    splashActor.worldX = actor.worldX
                    splashActor.worldY = 10f
                    splashActor.worldZ = actor.worldZ
                    splashActor.visible = true
                    splashSpine.setAnimation(0, "animation", false, false)
                }
                finish()
            }
        }

        override fun start() {
            var offsetX: Float
            var durationTicks: Int
            var delayMs: Long
            val prefix = if (isDuck) "duck" else "swimming"
            // The jump variant depends on whether track 0 is currently playing a run animation.
            if (trackAnims[0].contains("run")) {
                playAnimation("$prefix/jump_after_run", false)
                offsetX = 250f
                durationTicks = 35
                delayMs = 850L
            } else {
                playAnimation("$prefix/jump_water", false)
                offsetX = 280f
                durationTicks = 60
                delayMs = 1800L
            }
            if (isDuck) {
                splashActor.worldX = actor.worldX + offsetX
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1f
                // Animation frames run at 30 per second
                val soundDelay = (durationTicks.toFloat() / 30f * 1000f).toLong()
                // Throws if there is no current thread to schedule the splash on.
                val thread = checkNotNull(Threads.current())
                thread.schedule({ playSplash() }, soundDelay)
            } else {
                // The grandpa's splash sound waits 850 ms after a run, or 1800 ms after a standing
                // jump.
                playSoundAfter(delayMs, splashSound)
            }
        }
    }

    inner class SurfaceAction(private val layerMask: Int) : AnimalTask() {
        override val name = "surface"

        override fun update(dt: Float) {
            splashLoopSpine.alpha = 0f
            val entry = tracks[0]
            if (entry == null || entry.isComplete) {
                finish()
            }
        }

        override fun start() {
            // Mask 1 sets direction 2, and any other value sets direction 1. The float then cuts
            // in with the zero mix that getMixDuration gives it.
            direction = if (layerMask == 1) 2 else 1
            resetTracks()
            playAnimation("swimming/float", false)
            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1f
            splashSpine.state.setAnimation(0, "animation2", false)
        }
    }

    inner class SwimAction(private val horizontalOffset: Int) : AnimalTask() {
        override val name = "swim"

        override fun update(dt: Float) {
            // Moves 50 times 1.5624999 times walkSpeed units per second toward the target, and the
            // wake trails 35 times 1.5624999 units behind.
            actor.worldX += sign(velocityX) * dt * 50f * 1.5624999f * walkSpeed
            splashLoopActor.worldX = actor.worldX - sign(velocityX) * 35f * 1.5624999f
            splashLoopActor.worldZ = actor.worldZ
            // Ending to the right hides the wake actor, while ending to the left only zeroes its
            // alpha.
            if (velocityX > 0f && actor.worldX >= targetX) {
                finish()
                splashLoopActor.visible = false
                return
            }
            if (velocityX < 0f && actor.worldX <= targetX) {
                finish()
                splashLoopSpine.alpha = 0f
            }
        }

        override fun start() {
            // Unlike the duck tasks, the offset is scaled here, so an offset of 550 aims 550 times
            // 1.5624999 units past node 18.
            targetX = waypoints.getNode(18).position.values[0] + horizontalOffset * 1.5624999f
            velocityX = targetX - actor.worldX
            playAnimation("swimming/swim_start", true)
            // "swimming/swim" is passed an extra true flag after swim_start, which blends in over
            // 0.2 seconds.
            playAnimation("swimming/swim", true, true)
            splashLoopSpine.setAnimation(0, "animation", true, false)
            splashLoopSpine.alpha = 0.5f
            splashLoopActor.visible = true
        }
    }

    inner class TryWaterAction : AnimalTask() {
        override val name = "try_water"

        override fun update(dt: Float) {
            splashLoopSpine.alpha = 0f
            val entry = tracks[0]
            if (entry == null || entry.isComplete) {
                finish()
            }
        }

        override fun start() {
            // One of two water-testing animations is picked at random, and the task ends when
            // track 0 completes.
            if (random.nextBoolean()) {
                playAnimation("swimming/testing_water", false)
            } else {
                playAnimation("swimming/testing_water2", false)
            }
        }
    }

    /**
     * Matching in onRainEvent is by exact class, so WaitAction and base behaviours are not in this
     * list.
     */
    companion object {
        // Tasks of this scene; rain only redirects the character while one of them runs
        private val actionClasses = arrayOf(
            JumpAction::class,
            SurfaceAction::class,
            SwimAction::class,
            DiveAction::class,
            TryWaterAction::class,
            ComeAshoreAction::class,
            HomeRunOutAction::class,
            DuckSetModeRunAction::class,
            DuckSetModeWalkAction::class,
            DuckComeAshoreAction::class,
            DuckSwimAction::class,
            DuckFlipAction::class,
            IdleSwimAction::class,
            DuckSlideAction::class,
            DuckSitBackAction::class,
            DuckQuackAction::class
        )
    }
}

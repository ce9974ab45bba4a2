/*
 * Drives an animated dog through a stick-fetch game. It listens on the event bus for dog_fetch_*
 * events and turns each one into a queue of commands, while head and tail clips on Spine tracks 2
 * and 1 are layered over the body clip on track 0. Whenever playOnTrack changes the main clip, the
 * side tracks are picked again at random, depending on headAllowed, stickFactor and holdingStick.
 * The inner command classes each do one step, and many of them finish at once by switching to
 * IdleAction(false). Shared flags tie commands to events: a catch counts only while catchEnabled,
 * set by JumpCommand or TakeStickCommand, is still on.
 */
package actor.bench

import animal.flags.ScriptAnimal
import animal.task.AnimalTask
import animal.task.AnimAction
import animal.task.AnimateBehavior
import animal.task.IdleAction
import animal.task.LoopBehavior
import animal.task.MoveAction
import animal.task.SetFlagAction
import animal.task.SetStateAction
import animal.task.ResetAction
import animal.task.ToggleAction
import animal.task.WaitAction
import animal.flags.ScriptAnimal.TurnAction
import rs.lib.mp.gl.actor.Actor
import app.character.ActorController
import app.character.CharacterController
import app.config.GameConfig
import app.core.PlayerState
import app.event.EventBus
import g7.Waypoints
import app.event.EventBus.GameEvent
import app.math.Constants
import rs.lib.mp.geom.Point2D
import rs.lib.mp.geom.Position3D
import app.random.RandomGate
import app.math.ColorUtils
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.event.Signal
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.script.Script

abstract class DogActor(actor: Actor) :
    ScriptAnimal("dog", actor), EventBus.Listener {

    /**
     * True from dog_fetch_start until dog_fetch_finish. While true, the tail is always tail_happy
     * and the head is picked from HEAD_TRACKS, and leaveFetch hands the stick back to the fetch
     * script.
     */
    var holdingStick = false
        private set
    /**
     * Lets a dog_fetch_catch event count. switchCommand clears it, and onFetchEvent clears it
     * after the first catch it dispatches, so each enabling command yields at most one dispatch.
     */
    private var catchEnabled = false

    /**
     * Seconds left in the z easing done in doTick; the easing runs only while this is above zero.
     */
    protected var zLerpTime = 0.0f
    /**
     * The world z that doTick eases the dog toward while zLerpTime is positive.
     */
    protected var targetWorldZ = 0.0f
    /**
     * The stick slot's alpha, normally between 0 and 1. Above 0.5, every head choice becomes the
     * looping idle/track/head_stick clip.
     */
    private var stickFactor = 0.0f
    private var sausageVisible = true
    /**
     * Cleared and set by AllowHeadCommand. When false, runVariationsRun and runVariationsWalk play
     * no head clip.
     */
    private var headAllowed = true

    /**
     * Dispatched once per counted catch in onFetchEvent.
     */
    val eventDispatcher = Signal()
    private val randomGate = RandomGate(1)
    /**
     * Set to the dog's world x and z by JumpCommand when the jump starts.
     */
    protected var dogOffset = Point2D(0.0f)

    /**
     * Walk distance, run speed and dampening are set here. computeTurnRate and getAnimSpeedOf read
     * walkDistance and runSpeed as walk and run rates, so they act as 130 and 420 unless changed
     * later.
     */
    init {
        setWalkDistance(130.0f)
        setRunSpeed(420.0f)
        setDampening(2.0f)
    }

    /** Returns the running script's current child when it is a [CharacterController]. */
    private fun findFetchScript(): CharacterController? {
        // Each as? cast gives null when the running script, or its current child, is of another
        // type, so every caller has to handle a null result.
        val ctrl =
            (rootScene.getScriptRunner().getScript() as? ActorController)?.getCurrentScript()
        return ctrl as? CharacterController
    }

    private fun findStickActor(): Actor? = findFetchScript()?.getStickActor()

    // ── runVariations* -----------------------------------------------------

    private fun runVariationsRun(mixDuration: Float) {
        // The Boolean is the loop flag passed to playOnTrack. Only head_stick loops; the random
        // head clips play once.
        val entry: Pair<String, Boolean> = when {
            stickFactor > 0.5f -> Pair("idle/track/head_stick", true)
            holdingStick -> HEAD_TRACKS.random() to false
            else -> listOf(
                "$baseAnimation/track/default_head" to false,
                "idle/track/head_barks" to false,
            ).random()
        }

        // The head clip is skipped when it could not finish before the dog reaches its target. For
        // example, a 2 s clip at a speed scale of 1 plays only if estimateTimeToTarget returns
        // more than 2.
        val speedScale = getBaseScale() * getTrackSpeedScale(2, entry.first)
        val duraRatio = spine.getState().getAnimationDuration(entry.first) / speedScale

        if (estimateTimeToTarget() > duraRatio && headAllowed) {
            playOnTrack(2, entry.first, entry.second, false, false, 0f, mixDuration)
        } else {
            // A NaN or infinite mix duration would be passed on as a fade time, so 0.1 s is used
            // instead.
            val dur = if (mixDuration.isInfinite() || mixDuration.isNaN()) 0.1f else mixDuration
            stopTrack(2, dur)
        }
        // Running and walking play no tail clip, so track 1 is faded out each time a variation is
        // chosen.
        stopTrack(1, 0.1f)
    }

    private fun runVariationsWalk(mixDuration: Float = Float.NaN) {
        val entry: Pair<String, Boolean> = when {
            stickFactor > 0.5f -> Pair("idle/track/head_stick", true)
            holdingStick -> HEAD_TRACKS.random() to false
            else -> WALK_TRACKS.random() to false
        }

        val speedScale = getBaseScale() * getTrackSpeedScale(2, entry.first)
        // Walking needs room for the head clip plus walk/track/02_head_up. For example, 1.5 s +
        // 0.5 s at a scale of 1 gives dura = 2, and the head clip plays only if the target is at
        // least 2 s away.
        val trackLen = spine.getState().getAnimationDuration(entry.first)
        val headUpLen = spine.getState().getAnimationDuration("walk/track/02_head_up")
        val dura = (trackLen + headUpLen) / speedScale

        if ((estimateTimeToTarget() >= dura) && headAllowed) {
            // The end listener picks another walk variation, so head clips follow one another
            // while the walk goes on.
            playOnTrack(2, entry.first, entry.second, false, false, 0f, mixDuration)?.let { track ->
                track.setListener(::onHeadTrackEnd)
            }
        }
        stopTrack(1, 0.1f)
    }

    private fun onHeadTrackEnd(
        state: SpineAnimationState,
        eventType: Int,
        track: SpineTrackEntry,
        event: String
    ) {
        // Only listener event type 3 picks the next variation; other event types on the head track
        // are ignored.
        if (eventType == 3) {
            runVariationsWalk()
        }
    }

    // ── Sausage / stick visibility ────────────────────────────────────────────

    private fun applySausageVisible(visible: Boolean) {
        // The flag is stored, and the sausage slot's alpha is set to 1 or 0 to show or hide it.
        sausageVisible = visible
        spine.setSlotColorTransform(
            "Dog_profile-sausage_1",
            ColorUtils.alphaTransform(if (visible) 1f else 0f)
        )
    }

    private fun applyStickFactor(factor: Float) {
        // stickFactor goes into the fourth value of the stick slot's colour transform, so the
        // stick fades with the factor.
        stickFactor = factor
        spine.setSlotColorTransform(
            "Stick-stick",
            floatArrayOf(1f, 1f, 1f, stickFactor, 0f, 0f, 0f, 0f)
        )
    }

    /**
     * Gives the movement rate of each body clip at normalized time t. Clip names not listed here
     * fall back to the base class.
     */
    override fun computeTurnRate(name: String, t: Float): Float {
        // t is clamped to the range 0 to 1 before use. The turn_walking_start case below reads the
        // raw t instead.
        val tc = t.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> Constants.lerp(0f, walkDistance, Math.sqrt(tc.toDouble()).toFloat())
            "walk/end" -> when {
                // walk/end stays at full walk distance for the first 25/28 of the clip, then ramps
                // to 0. Taking lerp as a + (b - a) * t with walkDistance 130, tc = 0.9464 sits
                // halfway along the ramp and gives 65.
                tc < 25f / 28f -> walkDistance
                else -> Constants.lerp(walkDistance, 0f, Constants.inverseLerp(tc, 25f / 28f, 1f))
            }
            "walk/stay" -> 0f
            IDLE_TRACKS[0] -> {
                val te = checkNotNull(tracks[0])
                // For the first 4/11 of the jump the rate is runSpeed, and after that it is
                // walkDistance; both are scaled by the clip's time scale. checkNotNull throws if
                // track 0 is empty.
                val baseRate = if (tc < 4f / 11f) runSpeed else walkDistance
                baseRate * te.getTimeScale()
            }
            "entrance_script/start_run",
            "entrance_script/run",
            "entrance_script/end_run",
            "entrance_script/walking" -> 40f
            "entrance_script/turn_walking_start" -> 40f * (1f - t)
            "run/end" -> when {
                // run/end eases from runSpeed toward walkDistance before 25/30 of the clip, then
                // ramps from walkDistance to 0 at the end.
                tc < 25f / 30f -> Constants.lerp(runSpeed, walkDistance, Constants.inverseLerp(tc, 0f, 11f / 36f))
                else -> Constants.lerp(walkDistance, 0f, Constants.inverseLerp(tc, 25f / 30f, 1f))
            }
            else -> super.computeTurnRate(name, t)
        }
    }

    override fun switchCommand(v: AnimalTask) {
        // The flag is cleared before the base switch, so a command that turns it on when it starts
        // is not undone by this line.
        catchEnabled = false
        super.switchCommand(v)
    }

    override fun onEvent(value: Any?) {
        // Only the innermost dog script, the one the dog is running, takes the event.
        if (runningScript !is DogActor) onFetchEvent(value as GameEvent)
    }

    open fun onFetchEvent(event: GameEvent) {
        // The event type picks a command sequence; any type not listed here is ignored.
        when (event.getType()) {

            "dog_fetch_start" -> {
                // Attach stick and configure initial state
                addAttachment(
                    "Stick-stick", "Stick/stick", 0f,
                    CharacterController.layout.getStickOffset().getValues()[1] / spineActor.getScale(),
                    -20f, 0f, 0f, 0f, 0f, 0f,
                    true, "stick"
                )
                // The stick is attached at alpha 0, so it stays invisible until a catch or
                // TakeStickCommand raises the factor.
                applyStickFactor(0f)
                // Hide sausage
                applySausageVisible(false)

                // Bit 0 of the event value picks how the dog arrives. When the bit is clear, the
                // dog walks in to node 0. When it is set, the dog is placed there at once.
                val flags = event.getValue().toUInt()
                holdingStick = true
                // Queued commands are removed first, so the start sequence below is the only one
                // that runs.
                removeCmd()

                if ((flags and 1u) == 0u) {
                    addCmd(SetFlagAction(true))
                    addCmd(LoopBehavior(5, Point2D(0f, 30f), true))
                    addCmd(TurnAction(2))
                    addCmd(AnimateBehavior("walk"))
                    addCmd(MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET).apply {
                        setOffset(Point2D(0f, 30f))
                    })
                } else {
                    // The dog is moved to waypoint node 0 at 30 deeper in z. Its velocity is
                    // zeroed in place through the component array, and its animations are reset to
                    // face direction 2.
                    val startPoint = waypoints.getNode(0).position
                    spineActor.setWorldX(startPoint.getValues()[0])
                    spineActor.setWorldZ(startPoint.getValues()[1] + 30f)
                    val vel = velocity.getComponents()
                    vel[0] = 0f; vel[1] = 0f; vel[2] = 0f
                    resetAnimations()
                    setDirection(2)
                    applyDirection()
                }
                addCmd(AnimAction("idle/seat_start", true))
                // Both paths end by queuing the sitting start; switching to IdleAction(false) then
                // ends the current command.
                switchCommand(IdleAction(false))
            }

            "dog_fetch_finish" -> {
                detachFromSlot("stick", "Stick-stick")
                // If no stick is held, only the detach happens; the rest of the clean-up runs once
                // per held stick.
                if (!holdingStick) return
                holdingStick = false
                applyStickFactor(0f)
                removeCmd()
            }

            "dog_fetch_sausage" -> {
                // The dog waits, walks to the sausage's x at depth 27 on node 1, then eats.
                addCmd(WaitAction(1000))
                addCmd(ToggleAction(true))
                addCmd(AnimateBehavior("walk"))
                addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D(CharacterController.layout.getSausageX(), 27f))
                })
                addCmd(EatSausageCommand())
            }

            "dog_fetch_jump" -> {
                // The jump opens a catch window. The dog then walks to -90 at depth 27 and puts
                // the stick down.
                addCmd(WaitAction(1500))
                addCmd(JumpCommand())
                addCmd(ToggleAction(true))
                addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D(-90f, 27f))
                })
                addCmd(ToggleAction(false))
                addCmd(SetStateAction(false))
                addCmd(PutStickCommand())
            }

            "dog_fetch_catch" -> {
                if (catchEnabled) {
                    // Dispatches at most once per enabled window. TakeStickCommand can report a
                    // catch both when its factor reaches 1 and when its track ends, and only the
                    // first of the two is counted.
                    eventDispatcher.dispatch()
                    catchEnabled = false
                    applyStickFactor(1f)
                }
            }

            "dog_fetch_throwover_start" -> {
                // The event value is the throw distance. The dog runs out to -throwDistance at
                // depth 30, takes the stick, and runs back.
                val throwDistance = event.getValue()
                addCmd(WaitAction(750))
                // The head is frozen and the tail and head clips are let finish before the dog
                // turns, so no side clip is cut off mid-turn.
                addCmd(AllowHeadCommand(false))
                addCmd(WaitTailCommand())
                addCmd(WaitHeadCommand())
                addCmd(TurnToRunCommand(0))
                addCmd(MoveAction(23, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D(0f, 30f))
                })
                addCmd(ResetAction())
                addCmd(MoveAction(5, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D((-throwDistance).toFloat(), 30f))
                })
                addCmd(TakeStickCommand())
                addCmd(AllowHeadCommand(true))
                addCmd(TurnToRunCommand(1))
                addCmd(MoveAction(23, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D(0f, 30f))
                })
                addCmd(ToggleAction(true))
                addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D(-90f, 27f))
                })
                addCmd(ToggleAction(false))
                addCmd(SetStateAction(false))
                addCmd(PutStickCommand())
            }

            "dog_fetch_go_to_initial" -> {
                addCmd(AllowHeadCommand(false))
                // randomGate chooses between two routes: a walk to node 1 with a plain turn, or a
                // turn into a run.
                if (randomGate.next()) {
                    addCmd(MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET).apply {
                        setOffset(Point2D(0f, 27f))
                    })
                    addCmd(WaitTailCommand())
                    addCmd(WaitHeadCommand())
                    addCmd(TurnAction(1))
                    addCmd(SetFlagAction(true))
                } else {
                    addCmd(WaitTailCommand())
                    addCmd(WaitHeadCommand())
                    addCmd(TurnToRunCommand(0))
                }
                addCmd(MoveAction(5, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D(0f, 30f))
                })
                addCmd(WaitTailCommand())
                addCmd(WaitHeadCommand())
                addCmd(TurnAction(2))
                addCmd(ResetAction())
                addCmd(MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET).apply {
                    setOffset(Point2D(0f, 30f))
                })
                addCmd(AnimAction("idle/seat_start", true))
                addCmd(AllowHeadCommand(true))
            }

            "dog_fetch_pet" -> {
                // Head variations are off while the dog is being petted and come back afterwards.
                addCmd(AllowHeadCommand(false))
                addCmd(PetCommand())
                addCmd(AllowHeadCommand(true))
            }
        }
    }

    override fun playOnTrack(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        queue: Boolean,
        reverse: Boolean,
        delay: Float,
        mixDuration: Float
    ): SpineTrackEntry? {
        // The main track is read before the base call; comparing it afterwards tells whether a new
        // clip really started.
        val prevMainTrack = tracks[0]
        val entry = super.playOnTrack(
            trackIndex, name, loop, queue,
            reverse, delay, mixDuration
        )

        // Side tracks are re-chosen only when the main track really changed and the clip is not
        // queued. Old head and tail listeners are removed first so a stale head-end
        // callback cannot fire runVariationsWalk for a clip that is no longer playing.
        if (trackIndex == 0 && prevMainTrack != tracks[0] && !queue) {
            tracks[2]?.removeListener()
            tracks[1]?.removeListener()

            // When the dog holds a stick, the tail is always tail_happy at speed 1. Otherwise one
            // of three tails is picked, with tail_happy slowed to a random speed from 0.4 up to
            // 0.6.
            val tailTrack: Pair<String, Float> = if (holdingStick) {
                Pair("idle/track/tail_happy", 1f)
            } else {
                listOf(
                    Pair("idle/track/tail_1", 1f),
                    Pair("idle/track/tail_2", 1f),
                    Pair("idle/track/tail_happy", Random.nextFloat() * 0.2f + 0.4f),
                ).random()
            }

            // The head choice is used only by the branch for walk and run start and end clips, and
            // only when stickFactor is above 0.5.
            val headTrack: Pair<String, Boolean> = when {
                stickFactor > 0.5f -> Pair("idle/track/head_stick", true)
                holdingStick -> listOf(
                    "idle/track/head_2" to false,
                    "idle/track/head_barks" to false,
                    "idle/track/head_breath" to false,
                ).random()
                else -> listOf(
                    "$baseAnimation/track/default_head" to false,
                    "idle/track/head_barks" to false,
                ).random()
            }

            when {
                // The first branch that matches wins. run/run_walk therefore takes the walk
                // variations and run/walk_run the run ones.
                trackAnims[0] in setOf("run/run_walk", "walk/default", "walk/stay") ->
                    runVariationsWalk(mixDuration)

                trackAnims[0] in setOf("run/walk_run", "run/default") ->
                    runVariationsRun(mixDuration)

                trackAnims[0] in setOf(
                    "walk/start", "walk/end",
                    "run/start", "run/end", "run/walk_run", "run/run_walk"
                ) -> {
                    if (stickFactor > 0.5f) {
                        playOnTrack(
                            2, headTrack.first, headTrack.second,
                            false, reverse, 0f, mixDuration
                        )
                    }
                }

                // In idle clips other than idle/new ones, the tail loops at its chosen speed and
                // the head is faded out, using 0.3 s when the mix is NaN or infinite.
                trackAnims[0].startsWith("idle/") && !trackAnims[0].startsWith("idle/new") -> {
                    playOnTrack(1, tailTrack.first, true,
                        false, reverse, 0f, mixDuration)
                    stopTrack(2, if (mixDuration.isInfinite() || mixDuration.isNaN()) 0.3f else mixDuration)
                    tracks[1]?.setTimeScale(tailTrack.second)
                }

                // For jump/default the tail fades out and the head-jump clip is played on track 2.
                trackAnims[0] == IDLE_TRACKS[0] -> {
                    stopTrack(1, if (mixDuration.isInfinite() || mixDuration.isNaN()) 0.2f else mixDuration)
                    playOnTrack(2, IDLE_TRACKS[1], false, false)
                }

                trackAnims[0].startsWith("walk/turn") -> {
                    // Turns fade both side tracks, using 0.35 s when the mix is NaN or infinite.
                    val fixMix = if (!mixDuration.isInfinite() && !mixDuration.isNaN()) mixDuration else 0.35f
                    stopTrack(1, fixMix)
                    stopTrack(2, if (mixDuration.isInfinite() || mixDuration.isNaN()) 0.35f else mixDuration)
                }

                trackAnims[0] == "run/turn" -> {
                    stopTrack(1)
                    stopTrack(2)
                }

                else -> stopTrack(2)
            }
        }
        return entry
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The first matching case gives the fade time. For example, idle/seat to jump/default
        // gives 0.5 because that case comes before the general idle case of 0.30. Any clip going
        // to jump/default_head_jump gets 0.30, unless it comes from a listed earlier case.
        return when {
            // Entrance script — instant transitions
            cur.startsWith("entrance_script/")           -> 0f
            // Walk stay → turn
            cur == "walk/stay" && next.startsWith("walk/turn") -> 0.30f
            cur == "walk/default" && next.startsWith("walk/turn") -> 0.10f
            // Run turn
            cur == "run/default" && next == "run/turn"   -> 0.10f
            // Walk and run transitions
            cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk" -> 0f
            cur == "run/start" && next == "run/default"  -> 0.20f
            cur == "run/default" && next == "run/end"    -> 0.25f
            cur == "run/end" && next == "walk/stay"      -> 0.25f
            cur == "run/default" && next == "walk/default" -> 0.25f
            cur == "walk/default" && next.startsWith("walk/stay") -> 0.30f
            cur == "walk/stay" && next.startsWith("walk/default") -> 0.60f
            // Idle and jump animations
            cur == IDLE_TRACKS[3] && next == "walk/default" -> 0.1f
            cur == IDLE_TRACKS[1] && next == "idle/track/head_stick" -> 0.20f
            next == IDLE_TRACKS[1]                      -> 0.30f
            // Switching to the eat-sausage clip is instant.
            next == IDLE_TRACKS[14]                     -> 0f
            cur == "idle/seat" && next == IDLE_TRACKS[0] -> 0.5f
            cur.startsWith("idle/") && next == IDLE_TRACKS[0] -> 0.30f
            cur.startsWith("idle/") && next == "run/start"    -> 0.30f
            cur.startsWith("idle/") && next == "walk/default" -> 0.70f
            cur == IDLE_TRACKS[0] && next == "run/end"  -> 0.20f
            // Tracks
            next.startsWith("walk/track/")             -> 0.35f
            next.startsWith("idle/track/head_stick")   -> 0f
            next.startsWith("idle/track/tail_") ||
            next.startsWith("idle/track/head_")        -> 0.50f
            else                                       -> super.getMixDuration(cur, next)
        }
    }

    override fun onLoad() {
        super.onLoad()
        // In debug builds, or when the pivot is set visible, the pivot slot shows a red spot.
        if (GameConfig.isDebug || spineActor.isPivotVisible()) {
            spineActor.getSkeleton().setAttachment("pivot", "spot_red")
        }
    }

    /**
     * Unsubscribes from the bus, removes the stick attachment, and, if a stick was held and a
     * fetch script is running, makes that script's stick active again.
     */
    open fun leaveFetch() {
        eventBus.unsubscribe(this)
        detachFromSlot("stick", "Stick-stick")
        val fetch = findFetchScript()
        if (holdingStick && fetch != null) {
            fetch.setStickActive(true)
        }
    }

    override fun onExit() {
        super.onExit()
        // Listeners are removed on exit too, in case doFinish did not run.
        eventBus.unsubscribe(this)
    }

    open fun registerEvents() {
        // These subscriptions are the only route by which the bus reaches onEvent; doStart makes
        // them before onActivate.
        eventBus.subscribe("dog_fetch_start", this)
        eventBus.subscribe("dog_fetch_finish", this)
        eventBus.subscribe("dog_fetch_sausage", this)
        eventBus.subscribe("dog_fetch_jump", this)
        eventBus.subscribe("dog_fetch_catch", this)
        eventBus.subscribe("dog_fetch_throwover_start", this)
        eventBus.subscribe("dog_fetch_go_to_initial", this)
        eventBus.subscribe("dog_fetch_pet", this)
    }

    open fun onHide() {
        // The dog and its sausage are both hidden. check throws IllegalStateException unless the
        // actor's scale is within 1e-6 of the listed value.
        spineActor.setVisible(false)
        applySausageVisible(false)
        check(abs(spineActor.getScale() - 0.09374999f) < 1e-6f)
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        // While an IdleAction is current, it is replaced with a new IdleAction(false) on every
        // tick.
        if (currentCmd is IdleAction) {
            switchCommand(IdleAction(false))
        }
        // dt is in milliseconds and is capped at 0.1 s, so a long stall cannot make the dog jump.
        // For example, dt = 16 gives 0.016, and dt = 500 gives 0.1.
        val step = min(dt * 0.001f, 0.1f)
        if (zLerpTime > 0f) {
            zLerpTime -= step
            // With step = 0.016, d ≈ 0.953. Taking lerp as a + (b - a) * t, the dog's z closes
            // about 4.7% of the gap to targetWorldZ each tick, and the rate does not depend on
            // frame length.
            val d = exp((-step * 3f).toDouble()).toFloat()
            spineActor.setWorldZ(
                Constants.lerp(targetWorldZ, spineActor.getWorldZ(), d)
            )
        }
    }

    override fun getAnimSpeedOf(animName: String): Float = when (animName) {
        "walk/end" -> {
            val p1 = Point2D(25f / 28f, walkDistance)
            val p2 = Point2D(1f, 0f)
            // The walk/end distance is the flat span at full walk distance plus the area under the
            // final ramp, which matches the walk/end case of computeTurnRate.
            val effectiveDist = walkDistance * (25f / 28f) + Constants.integrate(p1, p2)
            computeStepDistance(animName, walkDistance * walkSpeed, effectiveDist / walkDistance) / 1.4f
        }
        "run/end" -> {
            // The run/end distance has three parts: the ramp from runSpeed down to walkDistance, a
            // middle span at walkDistance, and the final ramp to 0. It is divided by runSpeed
            // before being passed on.
            val dist0 = Constants.integrate(Point2D(0f, runSpeed), Point2D(11f / 36f, walkDistance))
            val dist1 = walkDistance * 0.5277778f
            val dist2 = Constants.integrate(Point2D(25f / 30f, walkDistance), Point2D(1f, 0f))
            val totalDist = dist0 + dist1 + dist2
            computeStepDistance(animName, runSpeed, totalDist / runSpeed)
        }
        else -> super.getAnimSpeedOf(animName)
    }

    /**
     * Every dog uses the scale set in GameConfig; runVariations* multiply it by the track speed
     * scale.
     */
    override fun getBaseScale(): Float = GameConfig.actorScale

    override fun getTrackSpeedScale(trackIndex: Int, name: String): Float = when (name) {
        // The two jump clips always play at speed 1, whatever the base class would scale them to.
        IDLE_TRACKS[0], IDLE_TRACKS[1] -> 1f
        else                           -> super.getTrackSpeedScale(trackIndex, name)
    }

    /**
     * Idle clips 3 to 13 (sniffing to getting up) are added to the clips the base class treats as
     * walk and run clips.
     */
    override fun getWalkRunAnimNames(): Set<String> = super.getWalkRunAnimNames() + setOf(
        IDLE_TRACKS[3], IDLE_TRACKS[4], IDLE_TRACKS[5], IDLE_TRACKS[6],
        IDLE_TRACKS[7], IDLE_TRACKS[8],  IDLE_TRACKS[9], IDLE_TRACKS[10],
        IDLE_TRACKS[11], IDLE_TRACKS[12], IDLE_TRACKS[13]
    )

    // ── Script start and finish ───────────────────────────────────────────────

    /** Subscribes a behaviour's own listeners (BenchEntrance); called when the script starts. */
    open fun onActivate() {
        doPlay()
    }

    /** Unsubscribes what [onActivate] subscribed; called when the script finishes. */
    open fun onDeactivate() {
        doPause()
    }

    /** [onActivate] under the name InteractionBehavior uses. */
    open fun doPlay() {
    }

    /** [onDeactivate] under the name InteractionBehavior uses. */
    open fun doPause() {
    }

    /** The start hook of the entrances (BenchEntrance); [onStart] runs it. */
    protected open fun setUpStart() {
    }

    override fun onStart() {
        // The base start runs first, then the entrance hook from subclasses.
        super.onStart()
        setUpStart()
    }

    override fun doStart() {
        // Events are registered before onActivate and the base start, so bus events sent during
        // start-up reach the dog.
        registerEvents()
        onActivate()
        super.doStart()
    }

    override fun doFinish() {
        // Teardown runs in this order: the behaviour's listeners, then the fetch state, then the
        // base finish. onHide runs last, and only when hideOnFinish is set.
        onDeactivate()
        // The dog leaves the fetch game: its listeners go and a held stick goes back.
        leaveFetch()
        super.doFinish()
        if (hideOnFinish) onHide()
    }

    // ── Members under the names the behaviours and scripts use ─────────────────

    /** The path graph, under the name BenchEntrance uses. */
    protected val pathGraph: Waypoints
        get() = waypoints

    /**
     * Reads the same value as the holdingStick property, for callers that use a method.
     */
    fun isHoldingStick(): Boolean = holdingStick

    /**
     * The JVM name avoids a clash with the setter that Kotlin generates for the dogOffset
     * property.
     */
    @JvmName("setDogOffsetValue")
    protected fun setDogOffset(value: Point2D) {
        dogOffset = value
    }

    protected val currentTurnRate: Float
        /**
         * The JVM name keeps this getter apart from the inherited getCurrentTurnRate method it
         * calls.
         */
        @JvmName("currentTurnRateValue") get() = getCurrentTurnRate()

    /** The walk speed of the lane: the walk distance at the walk speed. */
    private fun walkRate(): Float = walkDistance * walkSpeed

    /** Where the dog stands: its world x and z. */
    fun getWorldPosition(): Point2D = Point2D(spineActor.getWorldX(), spineActor.getWorldZ())

    /** Whether the dog keeps to its lane track; RunToOffscreenCommand lets go of it. */
    private var stickyTrack = true

    fun setStickyTrack(sticky: Boolean) {
        stickyTrack = sticky
    }

    /** Runs [script] as this script's child (BenchEntrance's bench life). */
    protected fun startScript(script: Script) = runScript(script)

    /** Queues [script] as a command; [then] runs when it has finished. */
    protected fun addScriptCmdThen(script: Script, then: () -> Unit) = addScriptCmd(script) { then() }

    /** The clips PlayAnim(n) plays: the idle table (16, 17 petting, 18 lying). */
    override val clips: Array<String>
        get() = IDLE_TRACKS

    /** Readies the dog for a scripted clip of a pair script: no head variations while it plays. */
    fun Prepare(ready: Boolean): AnimalTask = AllowHeadCommand(!ready)

    // ── GetUpCommand ──────────────────────────────────────────────────────────

    inner class GetUpCommand : AnimalTask() {
        // Plays getting_up once on track 0; update only advances that track through updateTrack.
        override val name = "getUp"

        override fun start() {
            playOnTrack(0, IDLE_TRACKS[13], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    inner class WaitHeadCommand : AnimalTask() {
        override val name = "waitHead"

        override fun start() {
            // If there is no head clip, or it has already ended, the track fades over 0.3 s and
            // the command finishes at once. Otherwise the head clip runs at triple speed to end
            // sooner.
            val entry = tracks[2]
            if (entry == null || entry.isComplete()) {
                stopTrack(2, 0.3f)
                switchCommand(IdleAction(false))
            } else {
                tracks[2]?.setTimeScale(3f)
            }
        }

        override fun update(dt: Float) {
            // When the head track ends, it is stopped with no fade.
            updateTrack(2, dt) { stopTrack(2, 0f) }
        }
    }

    // ── WaitTailCommand ───────────────────────────────────────────────────────

    inner class WaitTailCommand : AnimalTask() {

        /**
         * Milliseconds left before the tail wait ends.
         */
        private var remaining = 0

        override val name = "waitTail"

        override fun start() {
            // The wait lasts 300 ms while track 1 fades out over 0.3 s.
            remaining = 300
            stopTrack(1, 0.3f)
        }

        override fun update(dt: Float) = updateCountdown(dt) {
            // Each update takes off at most 50 ms, so the wait needs at least 6 updates. For
            // example, dt = 0.016 takes off 16, while dt = 0.2 takes off only 50.
            remaining -= minOf(50, (dt * 1000f).toInt())
            remaining <= 0
        }
    }


    // ── TurnToRunCommand ──────────────────────────────────────────────────────

    inner class TurnToRunCommand(private val targetSide: Int) : AnimalTask() {

        override val name = "turn2run"

        override fun start() {
            // When sign gives -1 or 1, this maps the facing to side 0 or 1, the same scale as
            // targetSide.
            val currentSide = (PlayerState.sign(direction) + 1) / 2
            // If the dog already faces the target side, no turn is needed and the command
            // finishes.
            if (targetSide == currentSide) {
                switchCommand(IdleAction(false))
            } else {
                switchToRun()
                playOnTrack(0, "walk/old/turn_walk_run_walk", false)
            }
        }

        override fun update(dt: Float) {
            // When the turn clip has ended or is missing, the facing is flipped. Velocity is then
            // set to a quarter of walkRate in the new direction, for example 0.25 × 130 ×
            // walkSpeed.
            if (tracks[0].let { it == null || it.isComplete() }) {
                setDirection(PlayerState.flip(direction))
                setVelocity(
                    Position3D(
                        walkRate() * 0.25f * PlayerState.sign(direction),
                        0f, 0f
                    )
                )
                applyDirection()
                switchCommand(IdleAction(false))
            }
        }
    }

    // ── AllowHeadCommand ──────────────────────────────────────────────────────

    inner class AllowHeadCommand(private val allowed: Boolean) : AnimalTask() {
        /**
         * The name carries the flag, so the two kinds can be told apart in the queue.
         */
        override val name get() = "allowHead($allowed)"
        override fun start() {
            // This takes effect at once; the runVariations* methods read headAllowed the next time
            // they run.
            headAllowed = allowed
            switchCommand(IdleAction(false))
        }
    }

    // ── HowlCommand ───────────────────────────────────────────────────────────

    inner class HowlCommand(private val loops: Int) : AnimalTask() {
        private var howlsLeft = 0

        override val name = "howl"

        override fun start() {
            spineActor.setVisible(true)
            // The dog stands still while it howls.
            velocity.getComponents().apply { this[0] = 0f; this[1] = 0f; this[2] = 0f }
            // A loop count of 0 still gives one howl. For example, 3 gives three howls, one after
            // the other.
            howlsLeft = if (loops != 0) loops else 1
            howl()
        }

        // One howl: its sound, its clip and its bark. The next starts when this clip has ended.
        private fun howl() {
            // Each howl plays the sound, queues idle/howls, and sends dog_bark on the bus.
            howlsLeft--
            playVillageSoundFile("village_dog_howl")
            playOnTrack(0, IDLE_TRACKS[11], false, true)
            eventBus.dispatch(GameEvent("dog_bark", this@DogActor))
        }

        override fun update(dt: Float) {
            // A new howl starts only when the last clip has completed and howls are left;
            // otherwise the track is advanced.
            if (howlsLeft > 0 && tracks[0]?.isComplete == true) howl() else updateTrack(0, dt)
        }
    }

    // ── BarkCommand ───────────────────────────────────────────────────────────

    inner class BarkCommand : AnimalTask() {

        override val name = "barks"

        override fun start() {
            // One bark clip is queued, and dog_bark is sent on the bus at the same moment.
            playOnTrack(0, IDLE_TRACKS[5], false, true)
            eventBus.dispatch(GameEvent("dog_bark", this@DogActor))
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    // ── EatSausageCommand ─────────────────────────────────────────────────────

    inner class EatSausageCommand : AnimalTask() {

        override val name = "eatSausage"

        override fun start() {
            // The fetch script's loose sausage is hidden and the dog's sausage slot is shown, so
            // the sausage seems to move into its mouth.
            findFetchScript()?.getSausage()?.setVisible(false)
            applySausageVisible(true)
            velocity.getComponents().apply { this[0] = 0f; this[1] = 0f; this[2] = 0f }
            // The eat clip mixes in with 0 s, as set in getMixDuration; when the track ends, the
            // slot is hidden again.
            playOnTrack(0, IDLE_TRACKS[14], false, false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt) { applySausageVisible(false) }
        }
    }

    // ── JumpCommand ───────────────────────────────────────────────────────────

    inner class JumpCommand : AnimalTask() {

        override val name = "jump"

        override fun start() {
            // The jump is queued, the stick is made invisible, the start position is stored, and
            // the catch window is opened.
            playOnTrack(0, IDLE_TRACKS[0], false, true)
            applyStickFactor(0f)
            dogOffset = getWorldPosition()
            catchEnabled = true
        }

        override fun update(dt: Float) {
            // When the jump ends, a catch is reported. It counts only if catchEnabled is still
            // set.
            updateTrack(0, dt) { onFetchEvent(GameEvent("dog_fetch_catch", this@DogActor)) }
        }
    }

    // ── ScratchCommand ────────────────────────────────────────────────────────

    inner class ScratchCommand : AnimalTask() {
        override val name = "scratch"
        override fun start() {
            playVillageSoundFile("village_dog_scratching")
            playOnTrack(0, IDLE_TRACKS[4], false, true)
        }
        override fun update(dt: Float) = updateTrack(0, dt)
    }

    // ── ActionCommand ─────────────────────────────────────────────────────────

    inner class ActionCommand(private val actionIndex: Int) : AnimalTask() {

        override val name = "action"

        override fun start() {
            // Before indexes 16 and 17 (the petting clips), the animations are reset. actionIndex
            // must be within 0 to 18, or the array lookup throws.
            if (actionIndex == 16 || actionIndex == 17) {
                resetAnimations()
            }
            spineActor.setVisible(true)
            playOnTrack(0, IDLE_TRACKS[actionIndex], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    // ── PetCommand ────────────────────────────────────────────────────────────

    inner class PetCommand : AnimalTask() {
        override val name = "pet"

        override fun start() {
            // walk/end plays first, and the petting clip is queued after it.
            playOnTrack(0, "walk/end", false)
            playOnTrack(0, IDLE_TRACKS[7], false, true)
        }

        override fun update(dt: Float) {
            // requireNotNull throws if no fetch script is running.
            val scene = requireNotNull(findFetchScript())
            val target = scene.getWorldPosition()
            // The dog's goal is 65 to the left of, and 1 deeper than, the fetch script's world
            // position.
            target.getValues()[0] += -65f
            target.getValues()[1] += 1f
            // Taking lerp as a + (b - a) * t, the factor exp(-2 dt) ≈ 0.969 at dt = 0.016, so
            // about 3% of the gap closes each update.
            spineActor.setWorldX(
                Constants.lerp(
                    target.getValues()[0], spineActor.getWorldX(),
                    exp((-dt * 2f).toDouble()).toFloat()
                )
            )
            spineActor.setWorldZ(
                Constants.lerp(
                    target.getValues()[1], spineActor.getWorldZ(),
                    exp((-dt * 2f).toDouble()).toFloat()
                )
            )
            updateTrack(0, dt)
        }
    }

    // ── TakeStickCommand ──────────────────────────────────────────────────────

    inner class TakeStickCommand : AnimalTask() {

        override val name = "takeStick"

        override fun start() {
            // The catch window opens at once; the dog stands while the stick-up head clip plays on
            // track 2.
            catchEnabled = true
            playOnTrack(0, "walk/stay", false, false)
            playOnTrack(2, IDLE_TRACKS[2], false, false)
        }

        override fun update(dt: Float) {
            val track = tracks[2]
            val stick = findStickActor()

            // The stick follows the dog only while the head track, the window and the stick actor
            // all exist. It eases toward the hold point with exp(-dt) and takes the dog's z.
            if (track != null && catchEnabled && stick != null) {
                val layout = CharacterController.layout
                val restX = spineActor.getWorldX() + layout.getStickHoldOffset().getValues()[0]
                val restY = spineActor.getWorldY() + layout.getStickHoldOffset().getValues()[1]
                val d2 = exp((-dt * 1f).toDouble()).toFloat()
                stick.setWorldX(Constants.lerp(restX, stick.getWorldX(), d2))
                stick.setWorldY(Constants.lerp(restY, stick.getWorldY(), d2))
                stick.setWorldZ(spineActor.getWorldZ())

                val progress = track.getTrackTime() / track.getTrackDuration()
                // The stick fades in between 18/40 and 31/60 of the head clip. For example,
                // progress 0.48 gives (0.48 - 0.45) / 0.0667 ≈ 0.45.
                applyStickFactor(Constants.inverseLerp((progress % 1f), 18f / 40f, 31f / 60f))
                if (stickFactor > 0.9999f) {
                    // Once the stick is fully shown, the catch is reported before the clip ends.
                    onFetchEvent(GameEvent("dog_fetch_catch", this@DogActor))
                }
            }
            // The end of the clip reports a catch too; catchEnabled lets only the first report
            // dispatch.
            updateTrack(2, dt) { onFetchEvent(GameEvent("dog_fetch_catch", this@DogActor)) }
        }
    }

    // ── PutStickCommand ───────────────────────────────────────────────────────

    inner class PutStickCommand : AnimalTask() {

        override val name = "putStick"

        override fun start() {
            playOnTrack(0, "walk/stay", false, false)
            playOnTrack(2, "idle/track/head_stick_down", false, false)
        }

        override fun update(dt: Float) {
            // checkNotNull throws if the head track is missing; start always plays head_stick_down
            // on it.
            val headTrack = checkNotNull(tracks[2])
            val progress = min(max((headTrack.getTrackTime() / headTrack.getTrackDuration()) % 1f, 0f), 1f)
            // The bounds are reversed, so the factor falls as the clip goes on. For example,
            // progress 0.45 gives 1, 0.5 gives 0.5, and 0.55 gives 0.
            applyStickFactor(Constants.inverseLerp(progress, 22f / 40f, 18f / 40f))
            val stick = findStickActor()
            // Once the held stick is under half alpha, the loose stick actor is placed at the drop
            // offset, with no rotation, and shown.
            if (stick != null && stickFactor < 0.5f) {
                val layout = CharacterController.layout
                stick.setWorldX(spineActor.getWorldX() + layout.getStickDropOffset().getValues()[0])
                stick.setWorldY(layout.getStickDropOffset().getValues()[1])
                stick.setWorldZ(spineActor.getWorldZ() + 1f)
                stick.setRotation(0f)
                stick.setVisible(true)
            }
            // When the clip ends, the held stick is fully hidden.
            updateTrack(2, dt) { applyStickFactor(0f) }
        }
    }

    // ── RunFromOffscreenCommand ───────────────────────────────────────────────

    inner class RunFromOffscreenCommand(private val node: Int) : AnimalTask() {

        override val name get() = "runFromOffscreen($node)"

        override fun start() {
            val worldTarget = waypoints.getNode(node).position
            val leftEdge = Point2D(0f, 0f)
            // The dog takes the node's z and goes 50 left of the screen x of global point 0,0. It
            // is then held at least 50 left of the node's x. For example, edge 300 and node 200
            // give min(250, 150) = 150.
            spineActor.setWorldZ(worldTarget.getValues()[1])
            spineActor.setScreenX(getContainer().globalToLocal(leftEdge).getValues()[0])
            spineActor.setWorldX(spineActor.getWorldX() - 50f)
            spineActor.setWorldX(min(spineActor.getWorldX(), worldTarget.getValues()[0] - 50f))
            setDirection(2)
            applyDirection(false)
            velocity.getComponents().apply {
                // Velocity is set to full run speed in the facing direction. The command then
                // finishes and leaves the dog running.
                this[0] = runSpeed * PlayerState.sign(direction)
                this[2] = 0f
            }
            switchToRun()
            switchCommand(IdleAction(false))
        }
    }

    // ── RunToOffscreenCommand ─────────────────────────────────────────────────

    inner class RunToOffscreenCommand : AnimalTask() {

        private var targetTrack = 0
        private lateinit var cmdMove: MoveAction

        override val name = "runToOffscreen"

        override fun start() {
            // Above z 450 the dog heads for the first far lane; otherwise it heads for the first
            // near lane.
            targetTrack = if (spineActor.getWorldZ() > 450f) {
                rootScene.getFarLanes().first()
            } else {
                rootScene.getNearLanes().first()
            }
            switchToRun()
            setStickyTrack(false)
            // The inner MoveAction is driven by hand: it is started here and updated from this
            // command.
            cmdMove = MoveAction(targetTrack, MoveAction.MoveMode.MOVE).also {
                it.setCommand(this)
            }
            cmdMove.start()
        }

        override fun update(dt: Float) {
            cmdMove.update(dt)
            // The command finishes once isMoveBlocked(50f) reports true.
            if (isMoveBlocked(50f)) {
                switchCommand(IdleAction(false))
            }
        }
    }

    companion object {
        /**
         * Clips are chosen by index, both here and through clips, so the order must be kept: 0 and
         * 1 are the jump, 11 the howl, 14 the sausage, and 16 and 17 the petting clips.
         */
        private val IDLE_TRACKS = arrayOf(
            "jump/default",
            "jump/default_head_jump",
            "idle/track/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "idle/seat_start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "idle/getting_up",
            "idle/eat_sausage",
            "idle/seat_default",
            "idle/new/petting_grandpa",
            "idle/new/petting_grandma",
            "idle/lie_default",
        )

        /**
         * runVariationsWalk picks a head clip from these at random when no stick is held.
         */
        private val WALK_TRACKS = arrayOf(
            "walk/track/11_track",
            "walk/track/12_track",
            "walk/track/21_track",
            "walk/track/22_track",
            "walk/track/31_track",
            "walk/track/32_track",
            "walk/track/41_track",
            "walk/track/42_track",
            "walk/track/51_track",
            "walk/track/61_track",
            "walk/track/62_track",
            "walk/track/71_track",
            "walk/track/72_track",
            "walk/track/81_track",
            "walk/track/82_track",
            "walk/track/83_track",
            "walk/track/91_track",
            "walk/track/92_track",
            "walk/track/93_track",
        )

        /**
         * These are the head clips picked while the dog holds a stick and its stickFactor is 0.5
         * or below.
         */
        private val HEAD_TRACKS = arrayOf(
            "idle/track/head_2",
            "idle/track/head_barks",
            "idle/track/head_breath",
        )
    }
}

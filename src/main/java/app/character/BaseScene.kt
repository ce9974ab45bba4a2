package app.character

import animal.task.AnimalTask
import animal.task.LoopBehavior
import animal.task.MoveAction
import animal.task.PauseBehavior
import app.event.EventBus
import app.landscape.VillageActor
import app.transition.Transition
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random
import rs.lib.mp.geom.Position3D
import rs.lib.mp.pixi.Container
import sound.SoundEvent
import view.LandscapeView

/** A random int in [from, until). */
fun Random.between(from: Int, until: Int): Int = nextInt(from, until)

/**
 * One episode of grandpa's (or grandma's) day, run by the actor's [ActorController]. It is given
 * the scene id, the controller, the display actor and the start flags (bit 1: already in place,
 * the walk from home is skipped).
 *
 * The scene's life: a scene that overrides the script's start queues its entry there and then
 * starts; the props are created ([onCreate]), the scene enters ([play], [onEnter],
 * [buildSequence], then [onStart]) and queues its commands; whenever the queue runs empty it is
 * asked for more ([onIdle]); the exit tail walks home, pauses, goes in and ends the scene; on
 * finish the listeners are dropped ([onFinish]).
 */
abstract class BaseScene(
    id: String,
    sceneController: ActorController,
    actor: Actor,
    private val startFlags: Int
) : VillageActor(id, actor, startFlags.toUInt()) {

    /** Flags set while the scene runs, tested with the start flags by [hasFlag]. */
    private var setFlags = 0

    /** Actors grandpa turns his head to when they come near. */
    val lookActors: MutableList<Actor> = ArrayList()

    // Held only in TARGET mode; other modes keep it null.
    private var lookTarget: BaseActor? = null
    private var lookMode: VillageActor.ActionTarget = VillageActor.ActionTarget.RANDOM
    // Time left of a timed look; 0 means the look is not timed.
    private var lookTimeMs = 0L

    /** Display objects the scene made; they are removed with it. */
    val children: MutableList<DisplayObject> = ArrayList()

    // Guards the entry so a started-again script does not create props or queue its plan twice.
    private var entered = false
    // Set once the way out is queued, so switchCommand inserts it only once; homeEntered does the
    // same for the way in.
    private var homeLeft = false
    private var homeEntered = false

    private var initialStateValue = 0
    private var sceneSpeedScale = 1f
    private var sceneSpeedJitter = 0f
    var swimSpeed = 50f
    var isBusyNow = false
        private set
    var isPauseRequested = false
    private var startDelay = 0f
    private var pauseDelay = 0f
    private var moveMode: VillageActor.ActionMode? = null
    private var idleMode: VillageActor.IdleMode = VillageActor.IdleMode.RANDOM

    // ── Start ───────────────────────────────────────────────────────────────

    override fun doStart() {
        // The entry steps run once, in this order, before the base start.
        if (!entered) {
            entered = true
            onCreate()
            onBind()
            subscribeEvents()
            play()
            onEnter()
            buildSequence()
        }
        // The base start comes after the entry, so the plan is already queued.
        super.doStart()
    }

    /** Creates the scene's props (extra actors). */
    open fun onCreate() {
    }

    /** The scene is bound to its controller; listeners of an earlier run are dropped here. */
    open fun onBind() {
    }

    open fun subscribeEvents() {
    }

    /** The scene enters: places the actor or walks it out of the house and queues the plan. */
    open fun play() {
        // A scene that starts in place is shown at once.
        if (hasFlag(1)) actor.visible = true
    }

    open fun onEnter() {
    }

    open fun buildSequence() {
    }

    // ── Thinking: the queue ran empty ──────────────────────────────────────

    override fun onSetup() {
        // onIdle gets the first chance to queue more.
        onIdle()
        // A scene that queues nothing more (and that no pair script drives) has played all it had:
        // it ends.
        if (commands.isEmpty() && aiFunc == null) addCmd(animal.task.DuckHopAction())
    }

    open fun onIdle() {
    }

    // ── Tick and switch ─────────────────────────────────────────────────────

    override fun doTick(delta: Long) {
        super.doTick(delta)
        if (lookTimeMs > 0L) {
            // Counts down by delta. At or below 0 the look goes back to RANDOM, which also zeroes
            // lookTimeMs and stops the countdown.
            lookTimeMs -= delta
            if (lookTimeMs <= 0L) setLookTarget(VillageActor.ActionTarget.RANDOM)
        }
    }

    override fun switchCommand(cmd: AnimalTask) {
        // A scene that starts walking while grandpa is still in the house comes out of it first.
        if (!homeLeft && !actor.visible && (cmd is MoveAction || cmd is LoopBehavior)) {
            homeLeft = true
            // The walk goes back to the front of the queue, so it runs right after the way out.
            commands.add(0, cmd)
            // The way out takes the command slot now; the walk waits behind it.
            onPrepare(HomeOutAction(2))
            return
        }
        // The pause before going home lasts as long as the scene asked (setDelay).
        if (cmd is PauseBehavior && pauseDelay > 0f) {
            // Seconds to ms: setDelay(1.5) gives a 1500 ms pause. The queued pause is replaced,
            // and pauseDelay is cleared so only this pause is stretched.
            val delayMs = (pauseDelay * 1000f).toInt()
            pauseDelay = 0f
            onPrepare(PauseBehavior(delayMs))
            return
        }
        // Walking on from one of the scene's own clips first plays its turn (getRotationAnim): the
        // turn is set, the walk clip queued behind it, and the move keeps that walk clip.
        if (cmd is MoveAction && actor.visible && trackAnims[0].isNotEmpty()) {
            val rotation = getRotationAnim(trackAnims[0], true)
            // There is no return here: the move itself still becomes the current command below.
            if (rotation != null && rotation != trackAnims[0]) runTransitionAnimations(trackAnims[0], chooseAnim(0f, false), true)
        }
        // The exit tail goes into the house before it clears the scene.
        if (cmd is VillageActor.ClearAction && !homeEntered && actor.visible) {
            homeEntered = true
            // The clear waits behind the way in, so it runs after grandpa has gone inside.
            commands.add(0, cmd)
            onPrepare(HomeInAction())
            return
        }
        onPrepare(cmd)
    }

    /** Runs [cmd] as the current command. */
    open fun onPrepare(event: AnimalTask) {
        // Goes straight to the base switch, so a task passed here skips the home and pause
        // handling of switchCommand.
        super.switchCommand(event)
    }

    // ── Finish ──────────────────────────────────────────────────────────────

    override fun doFinish() {
        // The base finish runs first, then the props come off.
        super.doFinish()
        // The props the scene attached come off with it, whether it ended or was cancelled.
        for (name in attachments.keys.toList()) takeActor(name)
        // A child with no parent is skipped.
        for (child in children) child.parent?.removeChild(child)
        children.clear()
    }

    override fun onFinish() {
        // Only a scene that is an EventListener is unsubscribed.
        if (this is EventBus.EventListener<*>) eventBus.unsubscribe(this)
    }

    // ── Flags and state ─────────────────────────────────────────────────────

    /** True if any bit of [flag] is in the start flags or was set while running. */
    fun hasFlag(flag: Int): Boolean = (flag and (startFlags or setFlags)) != 0

    // The same test as hasFlag.
    fun hasMask(flag: Int): Boolean = hasFlag(flag)

    fun setFlag(flag: Int) {
        // Bits only accumulate; nothing here clears them. Start flags 1 and setFlag(4) make
        // hasFlag(5) and hasFlag(4) true, hasFlag(2) false.
        setFlags = setFlags or flag
    }

    // The start flags double as the depth and the frame offset.
    open fun getDepth(): Int = startFlags

    open val frameOffset: Int
        get() = startFlags

    open val initialState: Int
        get() = initialStateValue

    fun setInitialState(state: Int) {
        initialStateValue = state
    }

    fun setSpeedScale(value: Float) {
        sceneSpeedScale = value
    }

    fun setSpeedJitter(value: Float) {
        sceneSpeedJitter = value
    }

    fun setBusy(busy: Boolean) {
        isBusyNow = busy
    }

    fun isPauseSuppressed(): Boolean = isPauseRequested

    fun setStartDelay(seconds: Float) {
        startDelay = seconds
    }

    /** The pause before going home lasts this long (seconds). */
    fun setDelay(seconds: Float) {
        // Read by the next PauseBehavior switch and then cleared; 0 or less leaves that pause as
        // queued.
        pauseDelay = seconds
    }

    fun setMoveMode(mode: VillageActor.ActionMode) {
        moveMode = mode
    }

    fun setIdleMode(mode: VillageActor.IdleMode) {
        idleMode = mode
    }

    /** The payload of the scene's requests: its start flags. */
    fun getEventPayload(): Int = startFlags

    /** The running pair script, if any. */
    val currentInteraction: Any?
        get() = controller

    /** Inside the house (not shown yet). */
    fun isInside(): Boolean = !actor.visible

    fun isVisible(): Boolean = actor.visible

    // ── Placing ─────────────────────────────────────────────────────────────

    val vel: Position3D
        get() = velocity

    val actorPosition: Point2D
        get() = Point2D(actor.worldX, actor.worldZ)

    fun resetTracks() = resetAnimations()

    fun resetAnimation() = resetAnimations()

    fun applyForceVec(force: Point2D, dampening: Float, dt: Float) = applyForce(force, dampening, dt)

    // ── Sounds ──────────────────────────────────────────────────────────────

    fun updateSoundPosition(sound: SoundEvent) = applySoundPosition(sound)

    fun playDelayedSound(delayMs: Int, name: String) = scheduleVillageSound(delayMs.toLong(), name)

    fun playSoundAfter(delayMs: Long, sound: SoundEvent) = scheduleSound(delayMs, sound)

    /** Called when a wandering scene is made; the village has no speech of its own to start. */
    fun startSpeechCycle() {
    }

    // ── Skins ───────────────────────────────────────────────────────────────

    /** Dresses the actor in [name] (a skin of its skeleton). */
    fun setSkin(name: String?) {
        // null keeps the current skin.
        if (name != null) spine.skeleton.setSkin(name)
    }

    fun setSportSkin(name: String?) = setSkin(name)

    /** The character the scene plays ("fisherman"): a name only, the outfit stays the controller's. */
    fun setCharacterName(name: String) {
    }

    // ── Hooks of the animations ────────────────────────────────────────────

    /** The turn played before walking on from the special animation [walkAnim], or null. */
    open fun getRotationAnim(walkAnim: String, minRotation: Boolean): String? = null

    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        val rotation = getRotationAnim(cur, true)
        // A scene turn that differs from cur replaces the base transition; otherwise the base one
        // is used.
        return if (rotation != null && rotation != cur) arrayOf(rotation) else super.getTransitionAnims(cur, next)
    }

    /** Whether the head may follow the look target during [baseAnim]. */
    open fun isLookAllowed(baseAnim: String): Boolean = true

    open fun getHeadScale(headAnim: String): Float = 1f

    open val scale: Float
        get() = baseScale

    // ── Home ────────────────────────────────────────────────────────────────

    /** The way out of the house; [allowCutoff] lets the clip be cut when the walk begins. */
    open fun getHomeOutTransition(allowCutoff: Boolean): Transition = Transition(getOutAnimation(allowCutoff))

    /** The clip of the way out and the door's clip with it. */
    open fun getOutAnimation(allowCutoff: Boolean): Pair<String, String> = Pair("home_out/home_out", "open_home_out")

    /** The way into the house, for a grandpa coming from [transitionMode] (his direction). */
    open fun getHomeInTransition(transitionMode: Int): Transition = Transition(getInAnimation(transitionMode))

    /** The clip of the way in and the door's clip with it. */
    open fun getInAnimation(direction: Int): Pair<String, String> = Pair("home_in/home_in", "open_home_in")

    /** Queues the way out of the house at node 2. */
    fun leaveHome() {
        // Marks the way out as taken, so switchCommand does not insert another before the first
        // walk.
        homeLeft = true
        addCmd(HomeOutAction(2))
    }

    fun enterScene() = leaveHome()

    // ── Looking ─────────────────────────────────────────────────────────────

    fun setLookTarget(mode: VillageActor.ActionTarget, target: BaseActor? = null, timeMs: Int = 0) {
        lookMode = mode
        // A target is kept only in TARGET mode; other modes drop it.
        lookTarget = if (mode == VillageActor.ActionTarget.TARGET) target else null
        // timeMs 0 leaves the look untimed.
        lookTimeMs = timeMs.toLong()
    }

    fun getLookTarget(): BaseActor? = lookTarget

    fun resetLook() = setLookTarget(VillageActor.ActionTarget.RANDOM)

    /** Follows the look target while the pose allows it; a timed look ends by itself. */
    fun updateLook(dt: Float) {
        // A pose that forbids looking drops a TARGET look back to RANDOM.
        if (!isLookAllowed(trackAnims[0]) && lookMode == VillageActor.ActionTarget.TARGET) resetLook()
    }

    fun advanceTime(dt: Float) = updateLook(dt)

    // ── Task helpers ────────────────────────────────────────────────────────

    /** The current task ends when the entry on [track] has completed. */
    fun updateTrack(track: Int, dt: Float, onDone: (() -> Unit)? = null) {
        // Goes to the current command, which ends once the entry has completed.
        getCurrentCmd().updateTrack(track, dt, onDone)
    }

    fun updateAction(track: Int, dt: Float) = updateTrack(track, dt)

    /** Moves the actor at the speed of its current animation while the entry on [track] plays. */
    fun playTrack(track: Int, dt: Float) {
        // Direction 1 pushes toward -x; any other direction pushes toward +x.
        val force = forceForSpeed(getCurrentTurnRate()) * (if (direction == 1) -1f else 1f)
        applyForce(Point2D(force, 0f), dampening, dt)
        // Moves first, then ends the current task if the entry has completed.
        updateTrack(track, dt)
    }

    fun moveAlong(track: Int, dt: Float) = playTrack(track, dt)

    val trackEntries: Array<SpineTrackEntry?>
        get() = tracks

    fun startPlayerAnimByFrame(track: Int, name: String, loop: Boolean): SpineTrackEntry? = playOnTrack(track, name, loop)

    fun playSound(name: String) {
        playVillageSoundFile(name)
    }

    /** Creates a prop skeleton of this actor's atlas, shown by the task that uses it. */
    fun createSpine(name: String, animation: String, scale: Float): Actor = loadSkeleton(name, animation, scale)

    // ── Props attached to the actor ─────────────────────────────────────────

    /**
     * Puts the prop actor [name] on the actor's prop slot [slot] (1 the hands, 0 the back), at
     * [offset]; the prop is attached once it is loaded.
     */
    fun attachActor(slot: Int, bone: Int, name: String, attachment: String?, rotation: Float, scale: Float, offset: Point2D) {
        // Indices outside 0..1 are clamped: 5 gives "hands", -1 gives "back". bone is clamped the
        // same way.
        val slotName = propSlots[slot.coerceIn(0, propSlots.size - 1)]
        addAttachment(
            slotName, propSlots[bone.coerceIn(0, propSlots.size - 1)], scale, rotation, 0f,
            offset.coords()[0], offset.coords()[1], 0f, 0f, 1f, false, name
        )
    }

    fun addActor(slot: Int, bone: Int, name: String, attachment: String?, rotation: Float, scale: Float, offset: Point2D) =
        attachActor(slot, bone, name, attachment, rotation, scale, offset)

    /** Takes the prop [name] off the actor. */
    fun takeActor(name: String) {
        // A prop that is not attached is ignored.
        val slot = attachments[name]?.slot ?: return
        detachFromSlot(name, slot)
    }

    // ── Tasks of every scene ────────────────────────────────────────────────

    /** A moment at the door before going out, when the mood asks for it. */
    class PauseAction(private val durationMs: Int = 1500) : AnimalTask() {
        private var elapsedMs = 0f

        override val name get() = "scenePause($durationMs)"

        override fun update(dt: Float) {
            elapsedMs += dt * 1000f
            // dt is in seconds. The default of 1500 ends after 1.5 s.
            if (elapsedMs >= durationMs) finish()
        }
    }

    /** Before the rain-hurried walk home: grandpa runs. */
    class PreLeaveAction : AnimalTask() {
        override val name = "preLeave"

        override fun start() {
            // Ends in the same frame; only the gait changes.
            actor().switchToRun()
            finish()
        }
    }

    /** After the rain-hurried walk home: back to walking. */
    class PostLeaveAction : AnimalTask() {
        override val name = "postLeave"

        override fun start() {
            actor().switchToWalk()
            finish()
        }
    }

    /** Comes out of the house by the door at [node]: the home-out clip with the door's clip. */
    inner class HomeOutAction(private val node: Int) : AnimalTask() {
        override val name get() = "homeOut($node)"

        override fun start() {
            // Only a hidden actor is placed at the node; a visible one comes out from where it
            // stands.
            if (!actor.visible) spawnAtNode(node)
            direction = 1
            applyDirection()
            val transition = getHomeOutTransition(true)
            // The door clip plays with the actor's clip, at the actor's scale.
            landscape.homeAnimator.playOnce(transition.homeAnimation, baseScale)
            // With no out clip, the task ends at once; the door clip was still started.
            if (playOnTrack(0, transition.animation, false) == null) finish()
        }

        override fun update(dt: Float) {
            // Ends when the out clip completes.
            updateTrack(0, dt)
        }
    }

    /** Goes into the house: the home-in clip with the door's clip, then the actor is hidden. */
    inner class HomeInAction : AnimalTask() {
        override val name = "homeIn"

        override fun start() {
            // Stopped first, so the way in starts from rest.
            stopMoving()
            // The current direction picks the way in.
            val transition = getHomeInTransition(direction)
            landscape.homeAnimator.playOnce(transition.homeAnimation, baseScale)
            // With no in clip, the task ends at once and the actor is not hidden.
            if (playOnTrack(0, transition.animation, false) == null) finish()
        }

        override fun update(dt: Float) {
            // The actor is hidden when the in clip completes (or the track is empty), just before
            // the task ends.
            updateTrack(0, dt) { actor.visible = false }
        }
    }

    companion object {
        /** The slots that carry props, by the index the scenes pass. */
        private val propSlots = listOf("back", "hands")

        /** The states a swimming scene may start in (the first frame of its entry). */
        val initialStates: List<Int> = listOf(0, 1, 2)

        private val nakedSkins = listOf("naked", "naked2")

        fun nakedSkinNames(): List<String> = nakedSkins
    }
}

package app.landscape

import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.CallbackAction
import animal.task.IdleAction
import animal.task.MoveAction
import animal.task.ScriptAction
import animal.task.WaitAction
import g7.Waypoints
import app.core.AppContext
import app.core.PlayerState
import app.config.GameConfig
import view.LandscapeView
import app.event.EventBus
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.reflect.KClass
import p9.Mixer
import app.math.Constants
import rs.lib.mp.geom.Point2D
import rs.lib.mp.geom.Position3D
import q7.RgbaColor
import app.village.script.PairScript
import rs.core.p
import rs.core.severe
import rs.core.event.Signal
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PolyLine
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.script.Script
import app.village.walk.VillageMap
import sound.SoundEvent
import v5.NameHasher
import rs.lib.mp.gl.actor.Actor

abstract class VillageActor(id: String, @get:JvmName("spineActorValue") val spineActor: Actor, protected val mask: UInt) : ActorScript(
    spineActor
) {
    // ── Core references ──────────────────────────────────────────────────────
    val actorName: String = id

    val landscape: LandscapeView = spineActor.landscapeView

    val villageLandscape: VillageLandscape
        get() = landscape.landscape as VillageLandscape

    val rootScene: LifePart
        get() = villageLandscape.lifePart

    val villageMap: VillageMap
        get() = rootScene.villageMap

    val eventBus: EventBus
        get() = rootScene.events

    val container: Container = rootScene.container
    val spine: SpineObject = actor.content as SpineObject
    private val mixer: Mixer = landscape.context.mixer
    protected val attachments = HashMap<String, Attachment>()
    // ── Movement / animation state ───────────────────────────────────────────
    var enabled: Boolean = false

    var elapsedTime: Float = 0f
        private set

    val baseScale: Float
        @JvmName("baseScaleValue") get() = getBaseScale()

    protected val turnScale: Float = 1f

    // Seeded from the seed setting, the clock and the actor's name (not its identity hash): the
    // actor's own draws repeat with the seed, while the code's draws from Random.Default do not.
    protected val random: Random by lazy { Random(AppContext.now() + AppContext.seed + actorName.hashCode()) }

    val animationTags: MutableSet<String> = LinkedHashSet()
    var state: KClass<*> = IdleAction::class
        private set
    val commands: MutableList<AnimalTask> = ArrayList()
    protected lateinit var currentCmd: AnimalTask
    var hideOnFinish = true
    private var started = false
    var inertiaMode: InertiaMode = InertiaMode.NO_INERTIA

    /** Waypoint graph – self-initialised from the current scene. */
    var waypoints: Waypoints = rootScene.waypoints
        protected set

    var direction: Int = PlayerState.LEFT

    var offset: Point2D = Point2D(0f)

    var moveSpeed: Float = 0f

    var silent: Boolean = false

    protected var suppressed: Boolean = false

    var walkSpeed: Float = 1f
    open var baseAnimation: String = "walk"

    /** Turn-related waypoints (corners, intersections). */
    private val turnNodes: Waypoints = waypoints.buildRoute(listOf(9, 34, 2, 3))

    private val trail = ArrayList<Point2D>()
    private var traceTimer = 0L
    private val traceLine by lazy { findTraceNode() }
    var debugLog = false
        protected set

    protected val origin: Point2D = Point2D(0f)

    // Animation flags set after setup
    var hasTurnAnims = false
        private set
    var has45Anim = false
        private set
    var velocity: Position3D = Position3D(0f)
    open var animSpeed: Float = 100f
    protected var walkDistance: Float = 100f
    protected var runSpeed: Float = 200f
    protected var maxSpeed: Float = 50f
    protected var stepLength: Float = 54.687496f
    protected var turnAngleMin: Float = 20f
    protected var turnAngleMax: Float = 20f
    protected var rotationMode: RotationMode = RotationMode.BY_DIRECTION
    var dampening: Float = 2f
    private var pendingJump = 0f
    protected var gravityEnabled = true
    val tracks = arrayOfNulls<SpineTrackEntry>(5)
    val trackAnims = Array(5) { "" }
    protected val trackLinks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val approachList = ArrayList<ApproachData>()

    protected var controller: PairScript? = null
        set(value) {
            field = value
            value?.start()
        }
    var aiFunc: ((VillageActor) -> Unit)? = null
        private set

    fun moveToNode(waypoint: Int, offsetX: Float = 0f, offsetY: Float = 0f) {
        val pos = waypoints.getNode(waypoint).position
        actor.worldX = pos.coords()[0] + offsetX
        actor.worldZ = pos.coords()[1] + offsetY
    }

    /** Copies the actor's direction to the spine actor, notifying when it changed. */
    fun applyDirection(notify: Boolean = true) {
        val prev = spineActor.direction
        val changed = prev != direction
        spineActor.direction = direction
        if (notify && changed) onDirectionChanged()
    }

    protected fun moveToNodeWithOffset(waypoint: Int, offset: Point2D) {
        spawnAtNode(waypoint, offset.coords()[0], offset.coords()[1])
    }

    protected fun spawnAtNode(waypoint: Int, offsetX: Float = 0f, offsetY: Float = 0f) {
        activate()
        moveToNode(waypoint, offsetX, offsetY)
    }

    protected fun moveTo(worldX: Float, worldZ: Float) {
        activate()
        actor.worldX = worldX
        actor.worldZ = worldZ
    }

    protected fun moveToWorld(worldPos: Point2D) {
        moveTo(worldPos.coords()[0], worldPos.coords()[1])
    }

    /**
     * Creates a skeleton actor that uses this actor's name as atlas name.
     */
    protected fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (Actor) -> Unit = { }
    ): Actor {
        val name = requireNotNull(actor.name)
        return loadSkeletonInternal(name, skeletonName, defAnimation, scale, onLoaded)
    }

    protected fun loadSkeletonInternal(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (Actor) -> Unit
    ): Actor {
        val skeleton = Actor(landscape)
        skeleton.visible = false
        skeleton.name = skeletonName
        val ownerName = checkNotNull(actor.name)
        skeleton.setOwnerName(ownerName)
        skeleton.setAtlasName(atlasName)
        skeleton.setSkeletonFiles(arrayOf("$skeletonName.skel"))
        skeleton.setDefaultAnimation(defAnimation)
        skeleton.setScale(scale)
        // Loading finishes later; if the scene is disposed by then, the skeleton is never added
        // and onLoaded never runs.
        skeleton.load { _ ->
            // The scene may be gone by the time the skeleton is loaded
            if (!rootScene.isDisposed) {
                onLoaded(skeleton)
                rootScene.container.addChild(skeleton)
            }
        }
        return skeleton
    }

    abstract fun onSetup()

    /**
     * Hook called when the script starts, before the "appear" event.
     */
    open fun onStart() {
        // Override in subclasses
        onStart5()
    }

    override fun doStart() {
        onLoad()
        onStart()
        eventBus.dispatch(EventBus.Event("appear", this))
        switchCommand(IdleAction())
    }

    override fun doRun() {
        if (GameConfig.isDebug || GameConfig.isVerbose) p("run script: $actorName")
        direction = actor.direction
    }

    open fun runAfterAnim(randomize: Boolean, nextAnim: String, lambda: () -> Unit) {
        lambda()
    }

    /**
     * Animation name that is treated as walking when computing the movement speed.
     */
    open fun getAnimPrefix(): String = baseAnimation

    /**
     * Makes the actor visible and starts its skeleton.
     */
    fun activate() {
        // activate may run only once per script; a second spawn or moveTo throws.
        check(!started)
        started = true
        spine.playing = true
        spine.useCulling = true
        // Post-update listeners from earlier use of this skeleton are dropped before it starts
        // again.
        spine.onPostUpdate.removeAll()
        resetAnimations()
        val ct = spine.requestColorTransform()
        landscape.context.applyLighting(ct, actor.distanceMeters, "ground")
        spine.applyColorTransform()
        actor.vx = 0f
        actor.zOrderUpdateEnabled = true
        actor.visible = true
        updateAnimFlags()
    }

    override fun doFinish() {
        super.doFinish()
        onFinish()
        onExit()
        onFinishSignal.dispatch(this)
        if (GameConfig.isDebug || GameConfig.isVerbose) p("finish script: ${actorName}")
        tracks.forEach { it?.removeListener() }
        controller?.end()
        approachList.clear()
        traceLine?.dispose()
        if (hideOnFinish) {
            eventBus.dispatch(EventBus.Event("disappear", this))
            actor.visible = false
        }
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        attachPendingSkeletons()
        val dt = delta / 1000f
        elapsedTime += dt
        currentCmd.update(dt)
        traceTimer += delta
        val trace = traceLine
        // The trail is sampled every 200 ms and keeps the last 30 points, about 6 seconds; alpha
        // is sqrt(i/size), so older points fade.
        if (trace != null && traceTimer >= 200L) {
            trail.add(getRelativeOffset())
            if (trail.size > 30) trail.removeFirst()
            traceTimer = 0L
            val points = Array(trail.size) { i ->
                val pos = trail[i]
                val projector = villageLandscape.projector
                Point2D(projector.screenX(pos.coords()[0], pos.coords()[1]), projector.screenY(0f, pos.coords()[1]))
            }
            trace.setPoints(points)
            val colors = Array(trail.size) { i ->
                RgbaColor(1f, 0.5f, 0f, sqrt(i.toFloat() / trail.size))
            }
            trace.setColors(colors)
        }
        // Keep linked tracks in sync with the main track
        val current = spine.state.getCurrent(0)
        if (current != null) {
            for (link in trackLinks) {
                // A linked secondary entry copies the main entry's trackTime each tick so both
                // stay frame-locked; this only works while the first entry is the current one on
                // track 0.
                if (link.first == current) link.second.trackTime = link.first.trackTime
            }
        }
        updateApproaches()
        controller?.adjustZOrder()
        updateFade(delta)
        afterUpdate()
    }

    override fun doCancel() {
        super.doCancel()
        removeCmd()
    }

    fun switchToRun() {
        baseAnimation = "run"
        animSpeed = runSpeed
    }

    fun switchToWalk() {
        baseAnimation = "walk"
        animSpeed = walkDistance
    }

    open fun chooseAnim(turn: Float, start: Boolean): String {
        var anim: String? = null

        when {
            turn < 20f -> {
            }
            turn < 60f -> anim = "$baseAnimation/" + if (start) "45" else "from_45"
            else -> anim = "$baseAnimation/" + if (start) "90" else "from_90"
        }

        if (anim == null || !spine.state.hasAnimation(anim)) {
            // Fallback to idle/default animations if turn animation missing
            anim = if (spine.state.hasAnimation("$baseAnimation/0")) {
                "$baseAnimation/0"
            }
            else if (spine.state.hasAnimation("$baseAnimation/$baseAnimation")) {
                "$baseAnimation/$baseAnimation"
            }
            else if (spine.state.hasAnimation("$baseAnimation/default")) {
                "$baseAnimation/default"
            }
            else {
                "walk/0"
            }
        }

        if (!spine.state.hasAnimation(anim)) severe("=== ${actor.name}: can't find \"$anim\". Animation can look weird")

        return anim
    }

    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        mix: Float = Float.NaN,
        onFinish: (Boolean) -> Unit = { }
    ): SpineTrackEntry? {
        return playTransition(cur, next, loop, true, mix, onFinish)
    }

    /**
     * Plays the transition animations from [cur] to [next] before the main animation, if available.
     *
     * @return The new track entry, or null if the animation was not found.
     */
    protected fun playTransition(
        cur: String,
        next: String,
        loop: Boolean,
        anyModeTransition: Boolean,
        mix: Float,
        onFinish: (Boolean) -> Unit
    ): SpineTrackEntry? {
        val transitions: Array<String>? = getTransitionAnims(cur, next)
        val spineTrack = tracks[0]
        spineTrack?.removeListener()

        val result = when {
            // Transitions are played only when the first one exists; each is queued behind the one
            // before with a 0.04 s mix, and the caller's mix applies only to the first.
            anyModeTransition && transitions != null && spine.state.hasAnimation(transitions[0]) -> {
                var nextMix = mix
                var queued = false
                for (trans in transitions) {
                    playOnTrack(0, trans, loop = false, queue = queued, reverse = false, delay = 0f, mix = nextMix)
                    nextMix = 0.04f
                    queued = true
                }
                playOnTrack(0, next, loop, queue = queued, reverse = false, delay = 0f, mix = nextMix)
                    .also { onFinish(true) }
            }

            else -> {
                // onFinish runs before the animation plays; true means transitions were skipped
                // only because this mode forbids them.
                if (transitions != null) onFinish(!anyModeTransition)
                // With anyModeTransition false, suppressed makes getMixDuration return 0 for this
                // one call, so the switch is a hard cut; it is cleared right after.
                suppressed = !anyModeTransition
                playOnTrack(0, next, loop, queue = false, reverse = false, delay = 0f, mix = mix)
                    .also { suppressed = false }
            }
        }
        return result
    }

    protected open fun onDirectionChanged(notify: Boolean = true) {
        // Override in subclasses to react to direction changes
    }

    /**
     * Plays an animation on the given spine track.
     *
     * Reuses the current track entry if it is the same looping animation and still active.
     *
     * @param track     Track index (0-based).
     * @param anim      Animation name (resolved via [resolveAnimName]).
     * @param loop      Whether the animation should loop.
     * @param queue     Whether to queue after the current animation finishes.
     * @param reverse   Whether to play the animation in reverse.
     * @param delay     Delay before the animation starts (seconds).
     * @param mix            Mix/blend duration (seconds). [Float.NaN] means auto-compute from animation names.
     */
    open fun playOnTrack(
        track: Int,
        anim: String,
        loop: Boolean = true,
        queue: Boolean = false,
        reverse: Boolean = false,
        delay: Float = 0f,
        mix: Float = Float.NaN
    ): SpineTrackEntry? {
        // Both the requested name and the one on the track are resolved, so two names that resolve
        // to the same animation count as the same here.
        val resolved = resolveAnimName(anim)
        val resolvedTrack = resolveAnimName(trackAnims[track])

        // Reuse the existing track if same animation is running and we don't need a fresh entry
        if (resolved == resolvedTrack && !queue) {
            val current = tracks[track]
            // A finished or missing entry is replayed only for non-looping requests; a looping
            // request reuses it even when complete and turns looping back on.
            if ((current == null || current.isComplete) && !loop) {
                // Track is finished and will not loop -> must replay
            } else {
                // Reuse current track
                if (loop) tracks[track]?.setLoop(true)
                return tracks[track]
            }
        }

        // Decide how to start the animation
        val entry: SpineTrackEntry = when {
            // A secondary track that has never played anything is first set to the empty
            // animation, so the new one mixes in from the setup pose and not from stale state.
            track > 0 && trackAnims[track].isEmpty() -> {
                // Secondary track with no prior animation: set empty to avoid stale pose
                spine.state.setEmptyAnimation(track, 0f)
                spine.state.addAnimation(track, resolved, loop, delay)
            }
            queue -> spine.state.addAnimation(track, resolved, loop, delay)
            // A real delay needs the addAnimation path, and addAnimation would queue behind what
            // is playing, so the track is emptied first.
            delay > 1e-6f -> {
                spine.state.setEmptyAnimation(track, 0f)
                spine.state.addAnimation(track, resolved, loop, delay)
            }
            else -> spine.state.setAnimation(track, resolved, loop)
        }

        // Spine returns a null entry for unknown names; the track bookkeeping is cleared so the
        // next call does not try to reuse it.
        if (entry.isNull) {
            trackAnims[track] = ""
            tracks[track] = null
            val msg = "===${actor.name}: No such animation \"$resolved\" track:$track"
            severe(if (spine.state.isNull) "$msg (state.isNull=true)" else msg)
            return null
        }

        // Resolve mix duration: auto-compute if NaN
        val resolvedMix = if (mix.isNaN()) getMixDuration(trackAnims[track], anim) else mix

        val speedScale = baseScale * getTrackSpeedScale(track, anim)

        entry.mixDuration = resolvedMix
        entry.timeScale = speedScale
        if (reverse) {
            entry.reverse = true
            // Reversed entries get an extra zero-time update on top of the one below.
            spine.update(0f)
        }
        spine.update(0f)

        if (GameConfig.isDebug && debugLog) {
            val dur = entry.trackDuration
            var msg = "===  ${actor.name}: tr$track: \"$resolvedTrack\" > \"$resolved\" " +
                    "mix=$resolvedMix loop=$loop dur=$dur"
            if (speedScale != 1f) msg += " speed=$speedScale"
            if (queue) msg += " queue"
            if (reverse) msg += " reverse"
            p(if (queue && delay > 1e-6f) "$msg delay=$delay" else msg)
            if (anim == trackAnims[track]) {
                val current = tracks[track]
                p("===  ${actor.name}: condition to reuse: ${!queue} && (${current != null && !current.isComplete} || $loop)")
            }
        }

        // The unresolved name is stored, which the next call compares after resolving it again.
        trackAnims[track] = anim
        tracks[track] = entry
        return entry
    }

    /**
     * Override to compute the mix (blend) duration between two animation names.
     *
     * @param cur Current animation name on the track.
     * @param next      Target animation name.
     * @return Mix duration in seconds.
     */
    protected open fun getMixDuration(cur: String, next: String): Float {
        // No transitions mode
        if (suppressed) return 0f

        // No current animation
        if (cur.isEmpty()) return 0f

        // Flip transitions (quick in-place reversal)
        if (cur.startsWith("$baseAnimation/") && cur.contains("_flip_")) return 0f

        // Rotation animations should chain immediately
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0f

        // Default transition speed
        return 0.25f
    }

    /**
     * Speed multiplier of an animation on the given track.
     */
    protected open fun getTrackSpeedScale(track: Int, name: String): Float =
        if (name.startsWith("walk/") && track == 0) walkSpeed
        else if (name.startsWith("rotation/")) turnScale
        else 1f

    /**
     * Resolves an animation name before playing it on a spine track.
     * Override in subclasses to remap transition animation names.
     *
     * @param anim The animation name to resolve.
     * @return The resolved animation name (defaults to [anim] unchanged).
     */
    protected open fun resolveAnimName(anim: String): String {
        return anim
    }

    /**
     * Stops the animation on [track], blending to the empty animation in [mix] seconds.
     */
    fun stopAnimation(track: Int, mix: Float = 0f) {
        // An empty name marks a track that is already stopped, so stopping it again does nothing.
        if (trackAnims[track] == "") return
        val mixDuration = if (mix.isNaN()) 0f else mix
        spine.state.setEmptyAnimation(track, mixDuration)
        if (GameConfig.isDebug && debugLog) {
            p("===  ${actor.name}: tr$track: \"${trackAnims[track]}\" > \"\" mix=$mixDuration")
        }
        trackAnims[track] = ""
    }

    open fun switchCommand(cmd: AnimalTask) {
        if (GameConfig.isDebug && debugLog) p("===${actor.name}.setState \"${cmd.name}\"")
        cmd.attach(this)
        currentCmd = cmd
        // Tasks that keep the AnimalTask default for stateClass are tracked by their own class.
        state = if (cmd.stateClass == AnimalTask::class) cmd::class else cmd.stateClass
        // Links between tracks belong to the previous command and are dropped before the new one
        // starts.
        trackLinks.clear()
        cmd.start()
    }

    fun dequeueCommand() {
        // Throws on an empty queue; callers must check commands first.
        currentCmd = commands[0]
        commands.removeFirst()
        switchCommand(currentCmd)
    }

    fun removeCmd(predicate: (AnimalTask) -> Boolean = { true }): Boolean = commands.removeAll(predicate)

    fun injectAI(func: (VillageActor) -> Unit) {
        if (GameConfig.isDebug && debugLog) p("=== ${actor.name}: injectAI")
        aiFunc = func
    }

    fun extractAI() {
        if (GameConfig.isDebug && debugLog) p("=== ${actor.name}: extractAI")
        onAIExtracted()
        aiFunc = null
    }

    /** Extracts the AI only if [func] is the one currently injected. */
    fun releaseAI(func: (VillageActor) -> Unit): Boolean {
        // Reference comparison: only the very same function object releases the AI.
        if (aiFunc == func) {
            extractAI()
            return true
        }
        return false
    }

    protected open fun onAIExtracted() {
    }

    open fun onNodeReached(node: Int) {
    }

    open fun getAnimationOffset(animName: String): Float = 0f

    open fun getHeightOffset(): Float = 0f

    val mainTrack: SpineTrackEntry
        get() = checkNotNull(tracks[0])

    /**
     * True if any bit of flag is also set in mask.
     */
    protected fun hasFlag(flag: UInt): Boolean = (flag and mask) != 0u

    fun toWorldPos(posIS: Point2D): Position3D =
        toWorldPosAt(posIS, landscape.camera.depthAt(posIS.coords()[1]))

    fun toWorldPosAt(posIS: Point2D, depth: Float): Position3D {
        val x = landscape.camera.unprojectX(posIS.coords()[0], depth)
        val y = landscape.camera.unprojectY(posIS.coords()[1], depth)
        return Position3D(x, y, depth)
    }

    fun toImageSpace(posWS: Point2D): Point2D {
        // A depth below 1e-6 is raised to 1e-6 before projecting, and the caller's point is
        // changed in place.
        if (posWS.coords()[1] < 1e-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.coords()[1]}. worldZ=${actor.worldZ}")
            posWS.coords()[1] = 1e-6f
        }
        val posWS3 = Position3D(posWS.coords()[0], 0f, posWS.coords()[1])
        return landscape.camera.project(posWS3)
    }

    fun toImageSpaceVec(posWS: Position3D): Point2D {
        if (posWS.components()[2] < 1e-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.components()[2]}. worldZ=${actor.worldZ}")
            posWS.components()[2] = 1e-6f
        }
        return landscape.camera.project(posWS)
    }

    protected fun applySoundPosition(sound: SoundEvent) {
        val xIS = container.localToGlobal(Point2D(actor.screenX, actor.screenY)).coords()[0]
        // Maps screen X to -1..1 across the viewport; the pan falls off as exp(-|nx|/2), so at the
        // very edge the factor is about 0.61.
        val nx = xIS / landscape.viewport.width * 2f - 1f
        val panFactor = exp(-abs(nx) * 0.5f)
        // Volume is full up to worldZ 740 and falls off as exp(-(z-740)/500) beyond it, e.g. about
        // 0.37 at 1240.
        val depthBelow = max(actor.worldZ - 740f, 0f)
        val depthFactor = exp(-depthBelow / 500f)

        // Quieter towards the landscape edges
        val distFromCenter = abs(
            actor.screenX / villageLandscape.view.width - 0.5f
        )
        // The edge range is passed as 0.65 then 0.5, reversed against the other smoothStep calls
        // here, so distance from the centre feeds the volume.
        val distFactorX = Constants.smoothStep(
            distFromCenter, 0.65f, 0.5f
        )

        // Volume is the product of the three factors; playSound later sets the volume again, so
        // its own volume argument is what is heard.
        val volume = panFactor * depthFactor * distFactorX
        sound.setPan(min(max(nx, -1f), 1f))
        sound.setVolume(volume)
    }

    /**
     * Adds an attachment definition to be applied immediately if the matching
     * skeleton is already loaded, or deferred until it loads.
     */
    fun addAttachment(
        slot: String,
        bone: String,
        attachScale: Float,
        attachRotation: Float,
        attachY: Float,
        targetX: Float,
        targetY: Float,
        intermediateX: Float,
        intermediateY: Float,
        effectScale: Float,
        backToEffect: Boolean,
        actorName: String
    ) {
        attachments[actorName] = Attachment(
            slot, bone, attachScale, attachRotation,
            attachY, targetX, targetY, intermediateX, intermediateY, effectScale, backToEffect, null
        )
        attachPendingSkeletons()
    }

    /**
     * Attaches an actor to a named slot with full transform parameters.
     */
    fun attachActorToSlot(
        slot: String,
        bone: String,
        attachScale: Float,
        attachRotation: Float,
        attachY: Float,
        targetX: Float,
        targetY: Float,
        intermediateX: Float,
        intermediateY: Float,
        effectScale: Float,
        backToEffect: Boolean,
        actor: BaseActor
    ) {
        val name = actor.name as String
        val childSpine = checkNotNull(actor as? Actor).spineObject
        spine.attachSkeletonToSlot(
            slot, bone, attachScale, attachRotation,
            attachY, targetX, targetY, intermediateX, intermediateY, effectScale, backToEffect,
            childSpine
        )
        attachments[name] = Attachment(
            slot, bone, attachScale, attachRotation,
            attachY, targetX, targetY, intermediateX, intermediateY, effectScale, backToEffect,
            childSpine
        )
    }

    fun detachFromSlot(actorName: String, slot: String) {
        spine.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    /**
     * Attaches the skeletons of pending attachments once their actors are loaded.
     */
    private fun attachPendingSkeletons() {
        for ((key, attachment) in attachments) {
            if (attachment.obj != null) continue
            val hash = NameHasher.hash(key)
            // Attachments are matched to container children by name hash; only skeletons with a
            // texture get attached, and the rest are retried on a later tick.
            val child = container.children.firstOrNull { it.nameHash == hash } ?: continue
            check(child is Actor)
            val obj = child.spineObject
            if (obj.texture != null) {
                check(obj.isLoaded)
                spine.attachSkeletonToSlot(
                    attachment.slot, attachment.bone, attachment.mass, attachment.scale,
                    attachment.angBias, attachment.sx, attachment.sy, attachment.x, attachment.y,
                    attachment.mixDuration, attachment.discardSlot, obj
                )
                attachment.obj = obj
            }
        }
    }

    private fun findTraceNode(): PolyLine? {
        val traceName = "${actor.name}_trace"
        val hash = NameHasher.hash(traceName)
        return container.children.firstOrNull { it.nameHash == hash }
                as? PolyLine
    }

    protected fun resetAnimations() {
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0f)
        spine.skeleton.setToSetupPose()
        trackAnims.fill("")
        tracks.fill(null)
        if (GameConfig.isDebug && debugLog) p("===  ${actor.name}: clear all tracks")
    }

    protected fun updateAnimFlags() {
        hasTurnAnims = spine.state.hasAnimation("walk/turn") || spine.state.hasAnimation("walk/0_to_45")
        has45Anim = spine.state.hasAnimation("walk/45") || spine.state.hasAnimation("walk/from_45")
    }

    /**
     * Returns the movement speed that goes with the given animation.
     *
     * @param name Animation name.
     * @param pc Progress fraction (0–1) within the animation, if applicable.
     */
    protected open fun getAnimationSpeed(name: String, pc: Float): Float = when {
        name.contains("/turn") -> 0f
        listOf("$baseAnimation/end", "$baseAnimation/finish", "$baseAnimation/stop", "rotation/0").contains(name) -> 0f
        name.startsWith("walk") || name == getAnimPrefix() -> walkDistance * walkSpeed
        name.startsWith("run") -> runSpeed
        // For the 45 rotations the rate is 1 at both ends and 0 halfway, e.g. pc 0.25 gives 0.5.
        name in listOf("rotation/45", "rotation/from_45") -> abs(pc - 0.5f) * 2f
        else -> 0f
    }

    /** The movement speed that goes with an animation; the same as [getAnimationSpeed]. */
    protected open fun computeTurnRate(name: String, pc: Float): Float = getAnimationSpeed(name, pc)

    /**
     * Returns the movement speed for the animation on track 0.
     */
    fun getCurrentTurnRate(): Float {
        val current = spine.state.getCurrent(0) ?: return 0f
        val animName = current.animationName ?: return 0f
        // Progress is trackTime over duration; looping entries can go past 1.
        val pc = current.trackTime / current.trackDuration
        return computeTurnRate(animName, pc)
    }

    /**
     * Returns the turn animation name used to move from [cur] to [next], or null.
     */
    open fun getTurnAnimations(
        cur: String,
        next: String
    ): Array<String>? {
        return when {
            cur in getWalkRunAnimNames() && next in getWalkRunAnimNames() ->
                arrayOf("$baseAnimation/turn")
            else -> null
        }
    }

    protected open fun getWalkRunAnimNames(): Set<String> = animNamesFor("walk") + animNamesFor("run")

    private fun animNamesFor(prefix: String): Set<String> = setOf(
        "$prefix/turn", "$prefix/start", "$prefix/stop", "$prefix/end", "$prefix/finish", "$prefix/stay",
        "stand", "$prefix/default", "$prefix/0", "rotation/0"
    )

    // ── Animation resolution ─────────────────────────────────────────────────

    /**
     * Returns the angle that goes with the animation [anim] at the given track time.
     */
    protected open fun getTrackAngle(anim: String, trackTime: Float = 0f, trackDuration: Float = 1f): Int {
        return 0
    }

    fun getAngleOfTrack(track: SpineTrackEntry): Int {
        val animName = track.animationName ?: return 0
        return getTrackAngle(animName, track.trackTime, track.trackDuration)
    }

    protected open fun getTransitionAnims(
        cur: String,
        next: String
    ): Array<String>? {
        return null
    }

    /** Loads and plays a village sound. */
    fun playVillageSoundFile(name: String, loop: Boolean = false): SoundEvent {
        val sound = rootScene.sounds.create("village/$name")
        playSound(sound, loop)
        return sound
    }

    /** Schedules a delayed playback of a village sound. */
    protected fun scheduleVillageSound(delay: Long, name: String, loop: Boolean = false) {
        checkNotNull(AppContext.mainThread()).postDelayed(
            { playVillageSoundFile(name, loop) },
            delay
        )
    }

    /** Plays a sound positioned at this actor. */
    fun playSound(sound: SoundEvent, loop: Boolean = false, volume: Float = 1f) {
        applySoundPosition(sound)
        // -1 means loop forever, 0 plays once.
        sound.setLoops(if (loop) -1 else 0)
        sound.setVolume(volume)
        sound.play()
    }

    /** Loads a sound from [path] and plays it. */
    fun loadAndPlaySound(path: String, loop: Boolean, volume: Float): SoundEvent {
        val sound = rootScene.sounds.create(path)
        playSound(sound, loop, volume)
        return sound
    }

    fun loadAndPlaySoundDelayed(delay: Long, path: String, loop: Boolean, volume: Float) {
        checkNotNull(AppContext.mainThread()).postDelayed({ loadAndPlaySound(path, loop, volume) }, delay)
    }

    /**
     * Schedules a sound playback after the given delay.
     *
     * @param delay        Delay in milliseconds.
     * @param sound        The sound event to play.
     * @param loop         Whether the sound should loop.
     */
    fun scheduleSound(delay: Long, sound: SoundEvent, loop: Boolean = false) {
        checkNotNull(AppContext.mainThread()).postDelayed({ playSound(sound, loop) }, delay)
    }

    /**
     * Controls how [velocity] follows the applied force in [applyForce].
     */
    enum class InertiaMode {
        /**
         * Velocity accumulates toward the force, damped each tick.
         */
        INERTIA,
        /**
         * Velocity is replaced each tick by half of the force.
         */
        NO_INERTIA
    }

    /** Strategy for computing the turn amount that blends the movement speed. */
    enum class RotationMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    data class ApproachData(
        val actorName: String,
        var cachedActor: Actor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    )

    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    inner class ActorEvent(type: String) : EventBus.Event(type, this@VillageActor, cancelable = true)

    /** Before the last step of an exit: the actor stands still, its tracks are cleared, it is hidden. */
    class ClearAction : AnimalTask() {
        override val name = "clear"

        override fun start() {
            val actor = actor()
            actor.stopMoving()
            actor.resetPose()
            actor.spineActor.visible = false
            finish()
        }
    }

    /** Whether random idles may interrupt the actor (not while it sleeps). */
    enum class IdleMode { RANDOM, NONE }

    /** Where the head looks: at a given actor, or around at random. */
    enum class ActionTarget { TARGET, RANDOM }

    /** How the actor moves while an action plays. */
    enum class ActionMode { RANDOM, RANDOM_FORWARD }

    /** Goes on with an action of the actor's own choosing: it thinks again. */
    open fun startAction(mode: ActionMode) {
        think()
    }

    /** A persistent event of this actor's state ("fishing", "fishing_sleep", ...): on until cancelled. */
    class TypedAnimCmd(type: String) : EventBus.GameEvent(type, null, persistent = true)

    companion object

    /**
     * Subclasses may override to react every time the actor enters an
     * approach zone.  Has no default implementation.
     *
     * @param data  The [ApproachData] entry that was just entered.
     */
    protected open fun onApproachStep(data: ApproachData) = Unit

    /** Registers an [ApproachData] proximity watch directly. */
    protected fun addApproacher(data: ApproachData) {
        approachList.add(data)
    }

    /**
     * Checks the distance to every registered actor and calls [onApproachStep]
     * when the actor enters its zone.
     */
    private fun updateApproaches() {
        for (data in approachList) {
            if (data.cachedActor == null) {
                val hash = NameHasher.hash(data.actorName)
                data.cachedActor = container.children.firstOrNull { it.nameHash == hash } as? Actor
            }
            val target = data.cachedActor
            // Targets that are missing or not loaded are skipped every tick, and the name lookup
            // is retried until one is found.
            if (target == null || !target.spineObject.isLoaded) continue
            val toTarget = Point2D(target.worldX, target.worldZ).minus(getRelativeOffset())
            // Squared distances are compared to skip sqrt; dist 30 means an actor within 30 world
            // units counts as inside.
            if (toTarget.coords()[0] * toTarget.coords()[0] + toTarget.coords()[1] * toTarget.coords()[1] <= data.dist * data.dist) {
                // isInside makes onApproachStep fire once per entry; the actor must leave the
                // zone, which resets the flag, before it can fire again.
                if (!data.isInside) {
                    data.isInside = true
                    onApproachStep(data)
                    data.approachCount = data.approachCount + 1
                }
                continue
            }
            data.isInside = false
        }
    }

    protected fun applyImpulse(impulse: Point2D, mass: Float) {
        velocity.components()[0] += impulse.coords()[0] / mass
        velocity.components()[2] += impulse.coords()[1] / mass
    }

    /**
     * Estimates the time needed to reach the target of the last queued move command.
     */
    protected fun estimateTimeToTarget(): Float {
        // Starts from currentCmd and walks the queue while the commands are MoveActions; it stops
        // at the first other command, so the last move of that first run is the target.
        var move = currentCmd as? MoveAction ?: return 0f
        for (cmd in commands) {
            move = cmd as? MoveAction ?: break
        }
        val toTarget = move.targetPos(this).minus(getRelativeOffset())
        val dist = sqrt(toTarget.coords()[0] * toTarget.coords()[0] + toTarget.coords()[1] * toTarget.coords()[1])
        var speed = velocity.length()
        // Standing still, speed is estimated as half the track 0 animation rate, and 1.35 times
        // that in INERTIA mode.
        if (abs(speed - 0f) < 1e-6f) {
            // Not moving yet: estimate from the current animation
            speed = getCurrentTurnRate() * 0.5f
            if (inertiaMode == InertiaMode.INERTIA) speed *= 1.35f
        }
        check(!(abs(speed - 0f) < 1e-6f))
        // The result is distance over (stepLength * baseScale * speed). speed must not be zero;
        // the check above throws if both velocity and the track 0 rate are zero.
        return dist / (stepLength * baseScale * speed)
    }

    /**
     * Keeps the actor from walking past the bank between nodes 9 and 3.
     */
    fun clampToBank(dt: Float) {
        if (waypoints.hasNodes(listOf(9, 3, 15))) {
            val left = waypoints.getNode(9).position
            val right = waypoints.getNode(3).position
            val back = waypoints.getNode(15).position
            // Only applies between node 9 (plus 5) and node 3 in X, and in front of the midpoint
            // between node 15 and node 9 in Z.
            if (actor.worldX > left.coords()[0] + 5f && actor.worldX < right.coords()[0]
                && actor.worldZ < (back.coords()[1] + left.coords()[1]) / 2f) {
                val limitZ = VillageLandscape.maxWalkZ - 1f
                if (actor.worldZ > limitZ) {
                    velocity.components()[2] = 0f
                    // The Z overshoot past limitZ decays by exp(-10*dt) each call instead of
                    // snapping, e.g. about 15% of it is removed at dt = 0.016.
                    actor.worldZ = limitZ + (actor.worldZ - limitZ) * exp(-dt * 10f)
                }
            }
        }
    }

    fun applyForce(force: Point2D, dampening: Float, dt: Float) {
        applyForce(Position3D(force.coords()[0], 0f, force.coords()[1]), dampening, dt)
    }

    /**
     * Applies an external [force] vector to the creature and advances its world position.
     *
     * @param force     External force.
     * @param dampening Velocity damping factor used in [InertiaMode.INERTIA].
     * @param dt        Elapsed time since last frame (seconds).
     */
    fun applyForce(force: Position3D, dampening: Float, dt: Float) {
        // dt is capped at 0.1 s, so after a long stall (e.g. a 2 s hitch) the actor moves as if
        // only 0.1 s passed instead of jumping across the scene; everything below uses dtClamped,
        // never the raw dt.
        val dtClamped = min(dt, 0.1f) // Cap dt to avoid large jumps
        val origWS = Point2D(actor.worldX, actor.worldZ).minus(origin)
        // Apply gravity
        val gravity = if (gravityEnabled) pendingJump + 200f else 0f
        pendingJump = 0f

        val totalForce = Position3D(force.components()[0], force.components()[1] + gravity, force.components()[2])

        when (inertiaMode) {
            // In INERTIA the change per tick is force minus velocity * dampening * 0.9, so
            // velocity settles where force == velocity * dampening * 0.9; with the default
            // dampening 2 and a force of 90 that is a steady velocity of 50.
            InertiaMode.INERTIA -> {
                // Use velocity to smoothly transition toward force
                val delta = Position3D(
                    totalForce.components()[0] - velocity.components()[0] * dampening * 0.9f,
                    totalForce.components()[1] - velocity.components()[1] * dampening * 0.9f,
                    totalForce.components()[2] - velocity.components()[2] * dampening * 0.9f
                )

                // Apply
                velocity = Position3D(
                    velocity.components()[0] + delta.components()[0] * dtClamped,
                    velocity.components()[1] + delta.components()[1] * dtClamped,
                    velocity.components()[2] + delta.components()[2] * dtClamped
                )
            }
            // NO_INERTIA drops all previous velocity: a force of (100, 200, 40) always gives
            // velocity (50, 100, 20), whatever the actor did before.
            InertiaMode.NO_INERTIA -> velocity = Position3D(totalForce.components()[0] * 0.5f, totalForce.components()[1] * 0.5f, totalForce.components()[2] * 0.5f)
        }

        // The velocity is limited only when maxSpeed is above about 1.
        if (maxSpeed > 1.0001f) Point2D(velocity.components()[0], velocity.components()[2]).limit(maxSpeed).coords().let {
            velocity.components()[0] = it[0]
            velocity.components()[2] = it[1]
        }

        // Positive Y points down here: the floor is the negated bump height, and the actor is
        // snapped to it once worldY reaches or passes it, with vertical velocity zeroed.
        if (this.gravityEnabled) {
            // Gravity: the ground bump is the floor
            val localOldWS = getRelativeOffset()
            val edge = -computeEdgeFalloff(localOldWS)
            actor.worldY = actor.worldY + velocity.components()[1] * dtClamped
            if (actor.worldY >= edge) {
                actor.worldY = edge
                velocity.components()[1] = 0f
                velocity.components()[1] = 0f
            }
            // A NaN or infinite height would spread into the projection below, so the check stops
            // here at the first bad value.
            check(!actor.worldY.isInfinite() && !actor.worldY.isNaN())
        }

        // Skip movement when stationary
        if (origWS.coords()[0] > 10000f) return
        val horizVel = Point2D(velocity.components()[0], velocity.components()[2])
        // Horizontal speeds whose square is at most 1e-6 count as standing still; this also keeps
        // the later normalize from seeing a zero vector.
        if (horizVel.coords()[0] * horizVel.coords()[0] + horizVel.coords()[1] * horizVel.coords()[1] <= 1e-6f) return

        // Compute velocity change in image space
        val nextWS = origWS.plus(
            Point2D(velocity.components()[0], velocity.components()[2]).times(dtClamped)
        )
        // The step is turned into image space so the movement direction and length can be measured
        // on screen, where the turn angle and depth scaling are defined.
        val imgOld = toImageSpace(origWS)
        val velImage = toImageSpace(nextWS).minus(imgOld)

        // If velocity near zero, stop
        if (velImage.coords()[0] * velImage.coords()[0] + velImage.coords()[1] * velImage.coords()[1] <= 1e-6f) return

        // After normalize only the on-screen direction is left; the step length is rebuilt below
        // from size and dtClamped.
        velImage.normalize()

        // Turn amount blends between the speed factors
        val turnAmount: Float
        val turnRange: Float
        when (rotationMode) {
            RotationMode.BY_DIRECTION -> {
                // velImage is unit length, so acos(|x|) runs from 0 (purely sideways on screen) to
                // PI/2 (purely up or down); doubled it covers 0..PI, which matches turnRange so
                // turnFraction stays in 0..1.
                turnAmount = acos(abs(velImage.coords()[0])) * 2f
                turnRange = PI.toFloat()
            }
            RotationMode.BY_ANIMATION -> {
                val current = checkNotNull(spine.state.getCurrent(0))
                // In BY_ANIMATION the angle comes from the track 0 animation through
                // getTrackAngle; it needs a current entry on track 0 or the checkNotNull throws.
                turnAmount = abs(getAngleOfTrack(current)).toFloat()
                turnRange = 90f
            }
        }
        val turnFraction = turnAmount / turnRange
        // Below turnFraction 0.5 the speed blends from stepLength to turnAngleMin; above 0.5 the
        // next line blends on towards turnAngleMax. With the defaults 54.687496 and 20, a
        // turnFraction of 0.5 or more gives 20.
        val baseSpeed = stepLength + (turnAngleMin - stepLength) * Constants.smoothStep(turnFraction, 0f, 0.5f)
        // The blended speed is scaled by the camera scale at the actor's depth, so on screen the
        // actor takes shorter steps further back.
        val depthSpeed = (baseSpeed + (turnAngleMax - baseSpeed) * Constants.smoothStep(turnFraction, 0.5f, 1f)) *
                landscape.camera.scaleAt(origWS.coords()[1])
        val moveVel = Point2D(velocity.components()[0], velocity.components()[2])
        val size = depthSpeed * sqrt(moveVel.coords()[0] * moveVel.coords()[0] + moveVel.coords()[1] * moveVel.coords()[1]) * baseScale

        // The new position is found by stepping in image space and unprojecting at the depth of
        // the new image point, then adding origin back to get world coordinates.
        val movedWS = toWorldPos(imgOld.plus(velImage.times(dtClamped).times(size)))
        val newOrigWS = Point2D(movedWS.components()[0], movedWS.components()[2]).plus(origin)
        actor.worldX = newOrigWS.coords()[0]
        actor.worldZ = newOrigWS.coords()[1]
        check(!actor.worldX.isInfinite() && !actor.worldX.isNaN())
        check(!actor.worldZ.isInfinite() && !actor.worldZ.isNaN())
    }

    /**
     * Returns true if moving by [worldDx] would put the actor left of the container's screen edge.
     */
    protected fun isMoveBlocked(worldDx: Float): Boolean {
        // The container's local X of the global origin marks the left screen edge in the units
        // screenX uses.
        val world = Point2D(0f, 0f)
        val imageMargin = container.globalToLocal(world).coords()[0]
        val oldWorldX = actor.worldX
        // worldX is moved only for a moment so screenX can be read for the trial position, then
        // put back before returning.
        actor.worldX += worldDx
        val blocked = actor.screenX < imageMargin
        actor.worldX = oldWorldX
        return blocked
    }

    /**
     * Returns the ground bump height at [posWS], used as the floor for gravity.
     */
    private fun computeEdgeFalloff(posWS: Point2D): Float {
        // The bump is an ellipse centred at world (-1000, 650) with half-axes 530 in X and 125 in
        // Z; edgeDepth is 1 at the centre and 0 on and beyond its edge.
        val edgeN = (posWS.coords()[0] + 1000f) / 530f
        val edgeT = (posWS.coords()[1] - 650f) / 125f
        val edgeDepth = maxOf(1f - edgeN * edgeN - edgeT * edgeT, 0f)
        // Smoothstep of edgeDepth, so the bump rises smoothly to a height of 25 at the centre.
        val edgeSmooth = edgeDepth * edgeDepth * (3f - 2f * edgeDepth)
        return 25f * edgeSmooth
    }

    /**
     * Returns true if this actor is moving with the "run" animation.
     */
    val isRunningGait: Boolean
        get() = state == MoveAction::class && baseAnimation == "run"

    val isIdle: Boolean
        get() = commands.isEmpty() && state == IdleAction::class

    fun getRelativeOffset(): Point2D = Point2D(actor.worldX, actor.worldZ).minus(origin)

    fun getRelativeVector(srcWS: Point2D, dstWS: Point2D) =
        toImageSpace(dstWS).minus(toImageSpace(srcWS))

    /**
     * Append the action to the end of the current action queue.
     */
    fun addCmd(cmd: AnimalTask) = commands.add(cmd)

    fun addCallbackCmd(callback: (Actor) -> Unit) {
        addCmd(CallbackAction(callback))
    }

    fun addDelayCmd(delay: Long) {
        addCmd(WaitAction(delay.toInt()))
    }

    fun addPlayAnimationCmd(name: String, repeat: Boolean = false, preserveFrame: Boolean = false) {
        addCmd(AnimAction(name, repeat, preserveFrame))
    }

    fun addBlendlessAnimCmd(name: String, repeat: Boolean = false, preserveFrame: Boolean = false) {
        addCmd(AnimAction(name, repeat, preserveFrame).also { it.mix = 0f })
    }

    fun addMoveCmd(waypoint: Int, x: Float, y: Float) {
        addCmd(MoveAction(waypoint, x, y))
    }

    fun addSkipMoveCmd(waypoint: Int, x: Float, y: Float) {
        addCmd(MoveAction(waypoint, x, y).also { it.skip = true })
    }

    fun addScriptCmd(script: Script, onFinishScript: ((Actor) -> Unit)? = null) {
        addCmd(ScriptAction(script, onFinishScript))
    }

    // ── Members under the other names the subclasses, tasks and scripts use ─────────────────

    /** Called when the script starts, before [onStart]: the actor's skeleton is loaded by then. */
    open fun onLoad() {
    }

    /** Called on each tick with its milliseconds, after the command and the approaches. */
    open fun updateFade(elapsed: Long) {
    }

    /** Called at the end of each tick. */
    open fun afterUpdate() {
    }

    /** Called when the script finishes, before the actor is hidden. */
    open fun onFinish() {
    }

    /** Called when the script finishes, after [onFinish]. */
    open fun onExit() {
    }

    /** Called by [reset], after the queued commands are dropped. */
    open fun onReset() {
    }

    /** Dispatched with this actor when its script finishes. */
    val onFinishSignal = Signal()

    /** The actors this one acts with in a pair script. */
    val partners: MutableSet<VillageActor> = LinkedHashSet()

    /** The pair-script pauses this actor has reached (see [animal.task.PauseAction]). */
    var pauseCount = 0

    /** True while the actor's script runs. */
    val isActive: Boolean
        get() = isRunning && !isCancelled

    /** Drops the queued commands and the pair-script pause count, then calls [onReset]. */
    fun reset() {
        removeCmd()
        pauseCount = 0
        onReset()
    }

    /** Asks the actor what to do next: its injected AI, or its own [onSetup]. */
    fun think() {
        val ai = aiFunc
        if (ai != null) ai(this) else onSetup()
    }

    @JvmName("currentCommand")
    fun getCurrentCmd(): AnimalTask = currentCmd

    // Facing
    @JvmName("setDirectionValue")
    fun setDirection(value: Int) {
        direction = value
        applyDirection()
    }

    // The display actor
    @JvmName("spineActorOf")
    fun getSpineActor(): Actor = spineActor

    val body: Actor
        get() = spineActor

    val display: Actor
        get() = spineActor

    @JvmName("spineOf")
    fun getSpine(): SpineObject = spine

    // Properties called in their getter/setter form
    open fun getBaseScale(): Float = 1f

    @JvmName("waypointsOf")
    fun getWaypoints(): Waypoints = waypoints

    @JvmName("tracksOf")
    fun getTracks(): Array<SpineTrackEntry?> = tracks

    @JvmName("randomOf")
    fun getRandom(): Random = random

    @JvmName("rootSceneOf")
    fun getRootScene(): LifePart = rootScene

    @JvmName("velocityOf")
    fun getVelocity(): Position3D = velocity

    @JvmName("setVelocityValue")
    fun setVelocity(value: Position3D) {
        velocity = value
    }

    @JvmName("baseAnimationOf")
    fun getBaseAnimation(): String = baseAnimation

    @JvmName("setBaseAnimationValue")
    fun setBaseAnimation(value: String) {
        baseAnimation = value
    }

    @JvmName("setAnimSpeedValue")
    fun setAnimSpeed(value: Float) {
        animSpeed = value
    }

    @JvmName("walkDistanceOf")
    fun getWalkDistance(): Float = walkDistance

    @JvmName("walkSpeedOf")
    fun getWalkSpeed(): Float = walkSpeed

    @JvmName("setWalkSpeedValue")
    fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }

    @JvmName("setGravityEnabledValue")
    fun setGravityEnabled(value: Boolean) {
        gravityEnabled = value
    }

    @JvmName("setDampeningValue")
    fun setDampening(value: Float) {
        dampening = value
    }

    @JvmName("setInertiaModeValue")
    fun setInertiaMode(value: InertiaMode) {
        inertiaMode = value
    }

    @JvmName("setMaxSpeedValue")
    protected fun setMaxSpeed(value: Float) {
        maxSpeed = value
    }

    @JvmName("stepLengthOf")
    fun getStepLength(): Float = stepLength

    /**
     * The force for the movement speed [speed] (see [computeTurnRate]): [applyForce] turns velocity
     * into steps of [stepLength], so the force is given in those; without inertia the actor then
     * moves at half that speed, as computeStepDistance and estimateTimeToTarget count.
     */
    fun forceForSpeed(speed: Float): Float = speed / stepLength

    @JvmName("setStepLengthValue")
    protected fun setStepLength(value: Float) {
        stepLength = value
    }

    @JvmName("setTurnAngleMinValue")
    protected fun setTurnAngleMin(value: Float) {
        turnAngleMin = value
    }

    @JvmName("setTurnAngleMaxValue")
    protected fun setTurnAngleMax(value: Float) {
        turnAngleMax = value
    }

    @JvmName("controllerOf")
    fun getController(): PairScript? = controller

    @JvmName("containerOf")
    fun getContainer(): Container = container

    @JvmName("landscapeOf")
    fun getLandscape(): LandscapeView = landscape

    @JvmName("elapsedTimeOf")
    fun getElapsedTime(): Float = elapsedTime

    @JvmName("setHideOnFinishValue")
    fun setHideOnFinish(value: Boolean) {
        hideOnFinish = value
    }

    @JvmName("setWalkDistanceValue")
    protected fun setWalkDistance(value: Float) {
        walkDistance = value
    }

    @JvmName("setRunSpeedValue")
    protected fun setRunSpeed(value: Float) {
        runSpeed = value
    }

    @JvmName("setWaypointsValue")
    fun setWaypoints(value: Waypoints) {
        waypoints = value
    }

    @JvmName("setControllerValue")
    fun setController(value: PairScript?) {
        controller = value
    }

    val stateClass: KClass<*>
        get() = state

    val relativeOffset: Point2D
        @JvmName("relativeOffsetValue") get() = getRelativeOffset()

    /** Puts the actor at [pos] of its relative world space (the inverse of [getRelativeOffset]). */
    fun setRelativeOffset(pos: Point2D) {
        actor.worldX = pos.coords()[0] + origin.coords()[0]
        actor.worldZ = pos.coords()[1] + origin.coords()[1]
    }

    // Movement and gait
    /** Starts the actor at the waypoint [node], moved by [offset] (see [spawnAtNode]). */
    fun placeAt(node: Int, offset: Point2D = Point2D(0f, 0f)) =
        spawnAtNode(node, offset.coords()[0], offset.coords()[1])

    /** Stops the actor where it stands: no velocity left. */
    fun stopMoving() {
        velocity.components()[0] = 0f
        velocity.components()[1] = 0f
        velocity.components()[2] = 0f
        actor.vx = 0f
    }

    /** The empty tracks and setup pose of [resetAnimations], for tasks. */
    fun resetPose() = resetAnimations()

    /**
     * The distance the actor covers while the animation plays once: its movement speed (see
     * [computeTurnRate]) over the clip.
     */
    open fun getAnimSpeedOf(animName: String): Float {
        val duration = spine.state.getAnimationDuration(animName) * getTrackSpeedScale(0, animName)
        val samples = 8
        var sum = 0f
        for (i in 0..samples) sum += computeTurnRate(animName, i.toFloat() / samples)
        return sum / (samples + 1) * duration
    }

    // Tracks
    fun playAnimation(
        track: Int,
        anim: String,
        loop: Boolean = true,
        queue: Boolean = false,
        reverse: Boolean = false,
        delay: Float = 0f,
        mixDuration: Float = Float.NaN
    ): SpineTrackEntry? = playOnTrack(track, anim, loop, queue, reverse, delay, mixDuration)

    fun playAnimation(anim: String, loop: Boolean = true, queue: Boolean = false, reverse: Boolean = false): SpineTrackEntry? =
        playOnTrack(0, anim, loop, queue, reverse)

    fun setAnimation(track: Int, anim: String, loop: Boolean = true, queue: Boolean = false, reverse: Boolean = false): SpineTrackEntry? =
        playOnTrack(track, anim, loop, queue, reverse)

    fun stopTrack(track: Int, mix: Float = 0f) = stopAnimation(track, mix)

    // Command queue
    fun addAnimation(name: String) = addPlayAnimationCmd(name)

    fun removeCommands(predicate: (AnimalTask) -> Boolean = { true }): Boolean = removeCmd(predicate)
}

/*
 * Runs grandpa skiing across the screen along a waypoint route, entering from one edge and cycling
 * through three ski clips picked at random. play or onStart places him at the left or right edge
 * and queues a route move to the far end. onEnter starts chooseRoute, and each finished batch of
 * clips calls chooseRoute again while the scene runs. The current clip and routeIndex set the
 * horizontal velocity, the speed in push frames and the vertical bob. A beware_road event switches
 * to the slow walk clip and changes the height rule until a tractor's disappear event clears it.
 */
package app.character

import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.MoveAction
import rs.lib.mp.gl.actor.Actor
import app.core.PlayerState
import app.event.EventBus
import rs.lib.mp.geom.Point2D
import app.landscape.VillageActor
import app.mood.Mood
import rs.core.p

class GrandpaSki: BaseScene, EventBus.Listener {
    /**
     * Starts with a fixed route through nodes 24, 5, 1, 21 and 22; onStart replaces it with the
     * root scene's route.
     */
    constructor(controller: ActorController, actor: Actor, mood: Mood, depth: Int = 0): super("grandpa_ski", controller, actor, depth) {
        this.setInertiaMode(VillageActor.InertiaMode.INERTIA)
        this.setDampening(0.5f)
        this.setWaypoints(this.getRootScene().waypoints.buildRoute(listOf(24, 5, 1, 21, 22)))
        this.setGravityEnabled(false)
        this.setSportSkin(if (mode == "run_through") null else "sport2")
    }

    /**
     * Inverse of the base scale; it multiplies the ski clip speeds and the bob amount.
     */
    private val speedFactor = 1f / this.getBaseScale()
    /**
     * Index into skiAnimations for the current clip; it also selects the velocity factor of 12, 8
     * or 5.
     */
    private var routeIndex = 0
    /**
     * Set by beware_road and cleared only by a disappear event from the tractor.
     */
    private var bewareRoad = false
    private val skiAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    private var mode: String? = null

    /**
     * Puts him on the route at screen x; an x past half the view width counts as the right edge.
     */
    private fun placeActor(x: Float) {
        val p = Point2D(x, 0f)
        val isRight = x > this.getLandscape().getView().bounds.getWidth() * 0.5f
        // Alternates projecting onto the route for depth and setting screen x, five times, so each
        // step uses the other's latest value.
        for (repeat in 0 until 5) {
            val point = Point2D(spineActor.getWorldX(), spineActor.getWorldZ())
            val projected = this.getWaypoints().project(point)
            spineActor.setWorldZ(projected.values()[1])
            this.spineActor.setScreenX(this.getContainer().globalToLocal(p).values()[0])
        }
        // From the right he starts 45 further right, faces direction 1 and heads to the first node
        // with offset -50. From the left it is the mirror: 45 further left, direction 2, and the
        // last node with offset 50.
        if (isRight) {
            this.spineActor.setWorldX(this.spineActor.getWorldX() + 45f)
            this.setDirection(1)
            this.addCmd(RouteSkiAction(this.getWaypoints().getFirstNodeId(), Point2D(-50f, 0f)))
        } else {
            this.spineActor.setWorldX(this.spineActor.getWorldX() - 45f)
            this.setDirection(2)
            this.addCmd(RouteSkiAction(this.getWaypoints().getLastNodeId(), Point2D(50f, 0f)))
        }
        this.applyDirection()
        this.updateVelocity()
    }

    private fun updateVelocity() {
        // vs is 0.4 times the direction's sign; with a sign of 1, route 0 gives 4.8, route 1 gives
        // 3.2 and route 2 gives 2.0. Depth velocity is zeroed.
        val vs = 0.8f * PlayerState.sign(this.direction) * 0.5f
        this.getVelocity().values()[2] = 0f
        this.getVelocity().values()[0] = vs * (when (this.routeIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        })
    }

    private fun chooseRoute() {
        // run_through always uses push2 for 0 or 1 plays; otherwise a random clip plays 2 to 4
        // times, since nextInt(2, 5) excludes 5.
        if (this.mode == "run_through") {
            this.routeIndex = 0
            this.playRoute(this.routeIndex, this.getRandom().nextInt(2))
        } else {
            this.routeIndex = this.getRandom().nextInt(this.skiAnimations.size)
            this.playRoute(this.routeIndex, this.getRandom().nextInt(2, 5))
        }
    }
    private fun playRoute(routeIndex: Int, repeatCount: Int) {
        val animation = this.skiAnimations[routeIndex]
        this.routeIndex = routeIndex
        this.updateVelocity()

        // Plays repeatCount - 1 clips, queuing all but the first, then one more queued clip. A
        // repeatCount of 3 gives three plays, while 0 or 1 gives only the last.
        for (repeat in 0 until repeatCount - 1)
            this.playAnimation(0, animation, false, repeat > 0)

        // The last clip's completion picks the next route, so clips keep chaining for as long as
        // the scene runs.
        this.playAnimation(0, animation, false, true)?.runOnComplete {
            if (this.isRunning) {
                this.chooseRoute()
            }
        }
    }

    // Frame ranges below are spine frames at 30 fps
    override fun getHeightOffset(): Float {
        // No clip on track 0 means no offset.
        val entry = this.getSpine().getState().getCurrent(0) ?: return 0f
        val animationName = entry.getAnimationName()
        val trackTime = entry.getTrackTime()
        var verticalOffset: Float
        // Only ski/walk changes height: the offset is 0.1 of the gap between his offset and its
        // route projection, with an extra bob in two frame windows.
        if (animationName == this.skiAnimations[2]) {
            val d = this.getWaypoints().project(this.getRelativeOffset())
            // Near the road the sign flips and 20 is taken off the gap, with no bob.
            if (this.bewareRoad) {
                verticalOffset = -0.1f * (this.getRelativeOffset().values()[1] - d.values()[1] - 20f)
            } else {
                verticalOffset = 0.1f * (this.getRelativeOffset().values()[1] - d.values()[1])
                // A gap of 20 gives a base of 2; in frames 10 to 21 the result is -speedFactor -
                // 2, in frames 32 to 43 it is speedFactor - 2, and otherwise -2.
                verticalOffset = if (trackTime in 10 / 30f..21 / 30f) {
                    -1f * speedFactor - verticalOffset
                } else {
                    if (trackTime in 32 / 30f..43 / 30f)
                        1f * speedFactor - verticalOffset else
                        -verticalOffset
                }
            }
        } else verticalOffset = super.getHeightOffset()

        return verticalOffset
    }

    override fun onBind() {
        super.onBind()
        // Drops any old subscription; play subscribes again.
        this.eventBus.unsubscribe(this)
    }

    override fun onStart() {
        // Replaces the constructor's route with the root scene's; a world x above 0 means starting
        // at the right edge.
        this.setWaypoints(this.getRootScene().waypoints.buildRoute(this.getRootScene().getRouteNodeIds()))
        if (spineActor.getWorldX() > 0f) {
            this.placeActor(this.getLandscape().getView().bounds.getWidth())
        } else this.placeActor(0f)
        this.addCmd(DuckHopAction())
    }

    override fun play() {
        this.activate()
        // run_through always enters from the left and hops; otherwise the side is chosen at
        // random.
        if (this.mode == "run_through") {
            this.placeActor(0f)
            this.addCmd(DuckHopAction())
        } else {
            when (this.getRandom().nextInt(2)) {
                0 -> this.placeActor(0f)
                1 -> this.placeActor(getLandscape().getView().bounds.getWidth())
            }
        }
        this.eventBus.subscribe("beware_road", this)
        this.eventBus.subscribe("disappear", this)
    }

    // While he moves along the route his ski clips (chooseRoute) stay on track 0: a move asks for
    // the clip that is playing, and that request leaves the clips as they are.
    override fun chooseAnim(turn: Float, start: Boolean): String =
        this.getTracks()[0]?.animationName ?: this.skiAnimations[0]

    /**
     * A looping, unqueued request on track 0 for a ski clip returns the current track-0 entry,
     * which may be null, so the chain that chooseRoute queued is not replaced.
     */
    override fun playOnTrack(track: Int, anim: String, loop: Boolean, queue: Boolean, reverse: Boolean, delay: Float, mix: Float): rs.lib.mp.spine.SpineTrackEntry? =
        if (track == 0 && loop && !queue && anim in this.skiAnimations) this.getTracks()[0]
        else super.playOnTrack(track, anim, loop, queue, reverse, delay, mix)

    /**
     * Ski clips play at speedFactor; other clips use the base scale.
     */
    override fun getTrackSpeedScale(trackIndex: Int, animation: String): Float {
        return if (animation in this.skiAnimations)
            this.speedFactor
        else super.getTrackSpeedScale(trackIndex, animation)
    }

    override fun getAnimationSpeed(animationName: String, velocity: Float): Float {
        var returnVelocity = 0f
        // Throws IllegalStateException when track 0 is empty.
        val trackTime = checkNotNull(this.getSpine().getState().getCurrent(0)).getTrackTime()
        // Each ski clip moves only in its push frame windows, at the same 12, 8 and 5 factors as
        // updateVelocity, and stands still otherwise. push2 at 0.2 s, frame 6, gives 12 times
        // speedFactor.
        if (animationName == this.skiAnimations[0]) {
            if (trackTime in 4 / 30f..13 / 30f ||
                trackTime in 48 / 30f..60 / 30f)
                    returnVelocity = 12f * this.speedFactor
        } else if (animationName == this.skiAnimations[1]) {
            if (trackTime in 4 / 30f..14 / 30f ||
                trackTime in 33 / 30f..44 / 30f)
                    returnVelocity = 8f * this.speedFactor
        } else if (animationName == this.skiAnimations[2]) {
            if (trackTime in 10 / 30f..21 / 30f ||
                trackTime in 32 / 30f..46 / 30f)
                    // beware_road halves the ski/walk speed to 2.5.
                    returnVelocity = (if (this.bewareRoad) 0.5f * 5f else 5f) * this.speedFactor
        } else return super.getAnimationSpeed(animationName, velocity)

        return returnVelocity
    }

    override fun onEvent(event: Any?) {
        this.onInteraction(event as EventBus.GameEvent)
    }

    fun onInteraction(e: EventBus.GameEvent) {
        if (this.debugLog) p("===${this.spineActor.getName()}.onEvent(${e.getType()})")

        when (e.getType()) {
            "beware_road" -> {
                this.bewareRoad = true
                // Detaches the listener on the current clip's entry, which holds the playRoute
                // completion hook, then plays ski/walk four times.
                this.getTracks()[0]?.removeListener()
                this.playRoute(2, 4)
            }
            "disappear" -> {
                // The event needs a sender; only a disappear from the actor named tractor ends
                // beware_road.
                val spot = e.sender ?: error("Required value was null.")
                if (spot.spineActor.getName() == "tractor")
                    this.bewareRoad = false
            }
        }
    }

    fun setMode(value: String?) {
        this.mode = value
    }

    /** The mode under the name the shots use ("run_through"). */
    fun setRoute(value: String?) = setMode(value)

    override fun onEnter() {
        super.onEnter()
        this.chooseRoute()
        this.updateVelocity()
    }

    /**
     * Route loop whose moves are MoveSkiAction, so arrival uses the ski handling.
     */
    class RouteSkiAction(n: Int, offset: Point2D): LoopBehavior(n, offset, true) {
        private val description = "routeToNodeSki($n, $offset)"

        override val name: String get() {
            return this.description
        }

        override fun createMove(onNode: Int, moveMode: MoveAction.MoveMode): MoveAction {
            return MoveSkiAction(onNode, moveMode)
        }
    }

    class MoveSkiAction(onNode: Int, moveMode: MoveAction.MoveMode): MoveAction(onNode, moveMode) {
        override val name: String get() {
            return "moveSki(dst=${this.getTarget()}, ${this.getMoveMode()})"
        }

        /**
         * On arrival, makes the actor visible and stores its world x and z as its offset.
         */
        override fun onArrive(node: Int): Boolean {
            this.actor().spineActor.setVisible(true)
            this.actor().offset = Point2D(this.actor().spineActor.getWorldX(), this.actor().spineActor.getWorldZ())
            return true
        }
    }
}

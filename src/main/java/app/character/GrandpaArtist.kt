/*
 * Drives the grandpa artist scene in one of two variants. Variant 0 paints a summer tree from a
 * queue of clip actions. Variant 1 asks over the event bus for an interaction and, when grandma
 * answers with 1, hands control to a Mona Lisa pair script. play subscribes, dispatches the
 * request, falls back to variant 0 when neither flag 2 nor an answer is present, and routes the
 * artist to his spot; onIdle ends any controller and queues the painting, a move and a hop. The
 * animation overrides pick walk clips by distance, cut without blending around start and finish
 * clips, and scale clip speed by the inverse of the base scale.
 */
package app.character

import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.MoveAction
import animal.task.PauseBehavior
import rs.lib.mp.gl.actor.Actor
import app.config.GameConfig
import app.core.PlayerState
import app.event.EventBus
import rs.lib.mp.geom.Point2D
import app.landscape.VillageActor.ClearAction
import app.util.NameGenerator
import app.village.script.MonaLisaScript
import app.village.script.PairScript
import rs.core.p

class GrandpaArtist: BaseScene, EventBus.Listener {
    /**
     * 0 paints the summer tree and 1 tries the Mona Lisa with grandma; play may turn 1 back into
     * 0.
     */
    private var variant = 0
    /**
     * Last value that grandma's interaction_response carried; it is 0 until one arrives, and 1
     * starts MonaLisaScript.
     */
    private var interactionResult = 0
    /**
     * True while the running ArtistAction is artist/monalisa/start, so that the next ArtistAction
     * turns the artist around.
     */
    private var monalisaStarted = false
    /**
     * Inverse of the base scale, used as the track speed of non-walk artist clips; a base scale of
     * 0.5 gives 2.
     */
    private var speedFactor: Float = 0.0f

    companion object {
        private val paintSummerTreeFrames = NameGenerator.makeSequence("artist/summer_tree/paint_", 6, 1)
        private val idleSummerTreeFrames = NameGenerator.makeSequence("artist/summer_tree/idle_", 6, 1)

        val paintMonalisaFrames = NameGenerator.makeSequence("artist/monalisa/paint_", 6, 1)
        val idleMonalisaFrames = NameGenerator.makeSequence("artist/monalisa/idle_", 7, 1)

        /** The Mona Lisa frames MonaLisaScript plays before a paint frame, sometimes. */
        fun optionalAnims() = idleMonalisaFrames

        /** The Mona Lisa paint frames MonaLisaScript plays. */
        fun mainAnims() = paintMonalisaFrames
    }

    /**
     * Speed scale and jitter are set once here; depth goes to the base class, but getDepth below
     * reports 0.
     */
    constructor(controller: ActorController, actor: Actor, variant: Int, depth: Int = 0): super("grandpa_artist", controller, actor, depth) {
        this.variant = variant
        this.speedFactor = 1f / this.getBaseScale()
        this.setSpeedScale(1.2f)
        this.setSpeedJitter(0.1f)
    }

    override fun onBind() {
        super.onBind()
        // Drops any subscription left from an earlier run; play subscribes again only for variant
        // 1.
        this.eventBus.unsubscribe(this)
    }

    override fun onIdle() {
        // Ends and clears the controller first, so a MonaLisaScript from an earlier interaction
        // stops before the new queue runs.
        this.getController()?.end()
        this.setController(null)
        if (this.variant == 0) {
            this.addCmd(ArtistAction("artist/start"))
            // Each paint frame has a one-in-three chance of being preceded by the idle frame with
            // the same index, so the idle sequence must be at least as long as the paint sequence.
            for (repeat in 0 until paintSummerTreeFrames.size) {
                if (this.getRandom().nextInt(3) == 0)
                    this.addCmd(ArtistAction(idleSummerTreeFrames[repeat]))

                this.addCmd(ArtistAction(paintSummerTreeFrames[repeat]))
            }
            this.addCmd(ArtistAction("artist/summer_tree/finish"))
        }
        // Both variants finish the same way: move to node 2, pause, clear, then hop.
        this.addCmd(MoveAction(2, MoveAction.MoveMode.MOVE))
        this.addCmd(PauseBehavior())
        this.addCmd(ClearAction())
        this.addCmd(DuckHopAction())
    }

    override fun play() {
        if (this.variant == 1) {
            this.eventBus.subscribe("interaction_response", this)
            // After the request, the scene stays variant 1 only if flag 2 is set or a response has
            // already stored a nonzero result; otherwise it paints the summer tree.
            this.eventBus.dispatch(EventBus.GameEvent("interaction_request", this, this.getEventPayload()))
            if (!this.hasFlag(2) && this.interactionResult == 0)
                this.variant = 0
        }
        val offset: Point2D
        val node: Int
        if (this.variant == 1) {
            offset = Point2D(0f, -20f)
            node = 7
        } else {
            // Variant 0 stands at 0.4 times the sum of nodes 0 and 2, which is 80 percent of their
            // midpoint; nodes at x 100 and 200 give x 120.
            offset = this.getWaypoints().getNode(0).getPosition().add(this.getWaypoints().getNode(2).getPosition()).copy().scale(0.4f)
            node = 0
        }
        // Flag 1 records that the artist has been routed once. Later plays face direction 1 and
        // jump to the spot, while the first play walks there, and variant 1 loops via node 9
        // first.
        if (this.hasFlag(1)) {
            this.setDirection(1)
            this.applyDirection()
            this.placeAt(node, offset.copy())
        } else {
            this.setFlag(1)
            if (this.variant == 1)
                this.addCmd(LoopBehavior(9))
            this.addCmd(LoopBehavior(node, offset.copy(), true))
        }
    }

    /**
     * Returns 0 whatever depth the constructor received.
     */
    override fun getDepth(): Int {
        return 0
    }

    private fun isWalkAnimation(animationName: String): Boolean {
        return animationName == "artist/walk" ||
                animationName == "artist/summer_tree/walk2" ||
                animationName == "artist/diagonal_walk_45" ||
                animationName == "artist/diagonal_walk_from_45"
    }

    /**
     * Walk clips, the Mona Lisa walk2 included, play at walk distance times walk speed; other
     * clips keep the base speed.
     */
    override fun getAnimationSpeed(animationName: String, velocity: Float): Float {
        return if (this.isWalkAnimation(animationName) || animationName == "artist/monalisa/walk2")
            this.getWalkDistance() * this.getWalkSpeed()
        else super.getAnimationSpeed(animationName, velocity)
    }

    /**
     * The direction is ignored; the first clip depends only on the variant.
     */
    override fun getInAnimation(direction: Int): Pair<String, String> {
        return if (this.variant == 1)
            Pair("artist/monalisa/home_in", "artist/home_in")
        else Pair("artist/summer_tree/home_in", "artist/home_in")
    }

    override fun getOutAnimation(isFinal: Boolean): Pair<String, String> {
        // Only final exits are supported; a false isFinal throws IllegalArgumentException.
        require(isFinal)
        return Pair("artist/home_out", "artist/home_out")
    }

    /**
     * Zero mix is a hard cut. It applies to start from nothing, any home_out or home_in, finish
     * into the matching walk2, summer finish into the diagonal walk, anything after
     * monalisa/start, and anything into or out of monalisa/finish.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return if (cur == "" && next == "artist/start")
            0f
        else if (next == "artist/home_out")
            0f
        else if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in")
            0f
        else if ((cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") || (cur == "artist/monalisa/finish" && next == "artist/monalisa/walk2"))
            0f
        else if (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45")
            0f
        else if (cur == "artist/monalisa/start")
            0f
        else if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish")
            0f
        else super.getMixDuration(cur, next)
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        this.getCurrentCmd()
    }

    fun handleInteractionResponse(e: EventBus.GameEvent) {
        if (GameConfig.isDebug && this.debugLog) p("===${this.spineActor.getName()}.onEvent(${e.getType()})")

        if (e.getType() == "interaction_response") {
            // A response without a sender throws IllegalStateException.
            val actor = e.sender ?: error("Required value was null.")
            // Responses from anyone but grandma are ignored.
            if (actor.spineActor != this.getRootScene().grandmaActor)
                return

            // Stored even when it is not 1, so play's check can see that an answer came.
            this.interactionResult = e.getValue()
            if (this.interactionResult == 1)
                // A result of 1 hands control to the Mona Lisa script. onIdle ends any such
                // controller again.
                this.setController(MonaLisaScript(this, actor, PairScript.StartMode.NONE))
        }
    }

    override fun onEvent(event: Any?) {
        // Any event that is not a GameEvent throws ClassCastException.
        this.handleInteractionResponse(event as EventBus.GameEvent)
    }

    /** The artist's clip [actionId], as a pair script queues it. */
    fun PlayAnim(actionId: String) = ArtistAction(actionId)

    /**
     * Queued clip on track 0 that plays once, without looping, and holds the artist in place.
     */
    inner class ArtistAction(private val actionId: String): AnimalTask() {
        private val description = "action($actionId)"

        override val name: String get() {
            return this.description
        }

        override fun update(dt: Float) {
            updateAction(0, dt)
        }

        override fun start() {
            // Zeroes all three velocity components so the artist does not drift while the clip
            // plays.
            val velocity = this@GrandpaArtist.getVelocity()
            (velocity.values())[0] = 0f
            (velocity.values())[1] = 0f
            (velocity.values())[2] = 0f
            // If the previous action was artist/monalisa/start, this action flips the direction
            // before starting its own clip.
            if (this@GrandpaArtist.monalisaStarted) {
                this@GrandpaArtist.monalisaStarted = false
                this@GrandpaArtist.setDirection(PlayerState.flip(this@GrandpaArtist.direction))
                this@GrandpaArtist.applyDirection()
            }
            this@GrandpaArtist.monalisaStarted = actionId == "artist/monalisa/start"
            this@GrandpaArtist.playAnimation(0, actionId, false)
        }
    }

    /**
     * For the walk base animation the choice depends on after and dist. With after true, dist
     * under 20 gives the variant's walk2 unless direction is 1, and 20 or more gives
     * diagonal_walk_45. With after false, 20 or more gives diagonal_walk_from_45, and anything
     * shorter keeps artist/walk. For example, dist 30 with after false gives
     * diagonal_walk_from_45.
     */
    override fun chooseAnim(dist: Float, after: Boolean): String {
        var animationName: String
        if (this.getBaseAnimation() == "walk") {
            animationName = "artist/walk"
            if (after) {
                if (dist < 20) {
                    if (this.direction != 1)
                        animationName = (if (this.variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2")
                } else animationName = "artist/diagonal_walk_45"
            } else if (dist < 20) {

            } else animationName = "artist/diagonal_walk_from_45"
        } else animationName = super.chooseAnim(dist, after)
        return animationName
    }

    /**
     * Walk clips run at walk speed. Every other artist clip, the Mona Lisa walk2 included, runs at
     * speedFactor, and clips outside artist go to the base class.
     */
    override fun getTrackSpeedScale(trackIndex: Int, animation: String): Float {
        return if (this.isWalkAnimation(animation))
            this.getWalkSpeed()
        else if (animation.startsWith("artist"))
            this.speedFactor
        else return super.getTrackSpeedScale(trackIndex, animation)
    }
}

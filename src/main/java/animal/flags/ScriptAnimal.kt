/*
 * Drives a scripted animal on a walk level: it queues tasks that walk it, turn it or hand control
 * to another actor, and it picks the animations and blend timings for its gaits. level chooses the
 * WalkLevel used by stepTurn and whether behavior exists. TurnAction is the queued turn, and it
 * works by playing a one-shot clip on track 0 and waiting for it to finish.
 */
package animal.flags

import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.GoTask
import app.landscape.ActorBehavior
import app.landscape.TargetSpot
import app.landscape.VillageActor
import app.landscape.VillageActor.InertiaMode
import app.village.walk.WalkLevel
import app.village.walk.WalkLevel.LevelType
import app.core.PlayerState
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.geom.Point2D
import rs.lib.mp.geom.Position3D
import kotlin.math.abs
import kotlin.random.Random

abstract class ScriptAnimal(id: String, actor: Actor, mask: Int = 0, holder: VillageActor? = null) : VillageActor(id, actor, mask.toUInt()) {

    var level: LevelType = LevelType.UNDEF
        
    init {
        setMaxSpeed(1f)
        setStepLength(1f)
        setTurnAngleMin(1f)
        setTurnAngleMax(1f)
    }

    private fun walkTo(d: Point2D) {
        val actor = findActorAt(d)
        if (actor != null) {
            // The actor found there takes over: its script runs in the animal's place.
            addScriptCmd(actor)
        } else {
            addCmd(GoTask(d))
        }
    }

    /**
     * The default finds no actor, so walkTo always queues a GoTask.
     */
    open fun findActorAt(v: Point2D): VillageActor? = null

    override fun getWalkRunAnimNames(): Set<String> {
        return super.getWalkRunAnimNames() + setOf("run/walk_run", "run/run_walk")
    }

    /**
     * f is the blend fraction. With a walk rate of 2, runSpeed 6 and f = 0.5 (smoothstep 0.5),
     * both blends give 4. walk_run goes from the walk rate at f = 0 to runSpeed at f = 1, and
     * run_walk goes the other way.
     */
    override fun computeTurnRate(name: String, f: Float): Float {
        var rate = walkDistance * walkSpeed
        // smoothstep blend between the walk and run speeds
        if (name == "run/walk_run") {
            rate += (runSpeed - rate) * (f * f * (3f - f * 2f))
        } else if (name == "run/run_walk") {
            val runRate = runSpeed
            rate = (rate - runRate) * (f * f * (3f - f * 2f)) + runRate
        } else {
            rate = super.computeTurnRate(name, f)
        }
        return rate
    }

    override fun getTurnAnimations(cur: String, next: String): Array<String>? {
        val i1 = getTrackAngle(cur)
        val i2 = getTrackAngle(next)
        // A turn clip is needed when either track angle is 0 or they differ by 90 or more: 45 and
        // 135 need one, 30 and 60 do not.
        return if (i1 == 0 || i2 == 0 || abs(i1 - i2) >= 90) {
            arrayOf(this.baseAnimation + "/turn")
        } else {
            null
        }
    }

    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        // Only run-to-walk and walk-to-run, in either the "0" or "default" form, get the blended
        // clips that computeTurnRate knows.
        return when (cur) {
            "run/0", "run/default" ->
                if (next == "walk/0" || next == "walk/default")
                    arrayOf("run/run_walk")
                else
                    super.getTransitionAnims(cur, next)
            "walk/0", "walk/default" ->
                if (next == "run/default" || next == "run/0")
                    arrayOf("run/walk_run")
                else
                    super.getTransitionAnims(cur, next)
            else -> super.getTransitionAnims(cur, next)
        }
    }
    
    protected override fun getMixDuration(cur: String, next: String): Float {
        // Any clip whose last part contains "turn", such as "walk/turn_in_place", cuts over with
        // no mix.
        if (cur.substringAfterLast("/").contains("turn")) return 0f
        if (cur.startsWith("walk/transition/")) return 0f
        return super.getMixDuration(cur, next)
    }

    protected fun computeStepDistance(animName: String, speed: Float, fraction: Float): Float {
        val halfSpeed = speed * 0.5f
        // 0.5 is added to the scaled duration; a scaled duration of 1e-6 or less, NaN included,
        // throws.
        val duration = spine.state.getAnimationDuration(animName) * getTrackSpeedScale(0, animName) + 0.5f
        if (!(duration - 0.5f > 1.0E-6f)) {
            throw IllegalStateException("probably animation $animName not found")
        }
        // With speed 2, a scaled duration of 1.5 (2.0 after the added 0.5) and fraction 0.5, r = 1
        // * 2.0 * 0.5 = 1, which becomes 1.35 under INERTIA.
        var r = halfSpeed * duration * fraction
        when (inertiaMode) {
            InertiaMode.INERTIA -> r *= 1.35f
            InertiaMode.NO_INERTIA -> r *= 1f
        }
        return r
    }

    protected fun stepTurn() {
        val random = Random.Default
        // Half the time the animal tries a target spot on its level. If it finds one, it walks to
        // the spot's entry and starts the spot's target animation instead of turning.
        if (random.nextFloat() < 0.5f) {
            val spot = turnConfig.findSpot(this)
            if (spot != null) {
                walkTo(spot.getEntryPoint(this))
                val targetAnim = (checkNotNull(spot.getInfo()) as TargetSpot.TargetSpotInfo).getTarget()
                turnConfig.startTransition(this, targetAnim)
                return
            }
        }
        // Otherwise it walks to the level's edge for its facing at its current depth, and then
        // either duck-hops (20%) or turns around.
        val x = turnConfig.getEdgeX(direction)
        walkTo(Point2D(x, body.getWorldZ()))
        if (random.nextFloat() < 0.2f) {
            turnConfig.walkTo(this)
            addCmd(DuckHopAction())
        } else {
            addCmd(TurnAction(PlayerState.flip(direction)))
        }
    }

    /**
     * The level is looked up again on each access, so it follows later changes to level.
     */
    val turnConfig: WalkLevel
        get() = villageMap.getLevel(level)

    val behavior: ActorBehavior?
        get() {
            // Each access with a defined level calls createBehavior again and returns whatever it
            // makes.
            if (level == LevelType.UNDEF) return null
            return createBehavior()
        }

    protected open fun createBehavior(): ActorBehavior? = null

    /**
     * Turns the animal to the given direction.
     */
    inner class TurnAction(private val targetDir: Int) : AnimalTask() {
        /** If true, the turn-in-place animation is used instead of the regular turn.  */
        var turnInPlace = false
        /**
         * Built from targetDir and returned as the task's name.
         */
        private val animName = "turn(" + PlayerState.getName(targetDir) + ")"
        private val animSuffix: String
            get() = if (turnInPlace) "turn_in_place" else "turn"

        init {
            // Any direction other than LEFT or RIGHT throws IllegalArgumentException when the
            // action is made.
            require(targetDir in listOf(PlayerState.LEFT, PlayerState.RIGHT))
        }

        override val name: String get() {
            return this.animName
        }

        public override fun update(dt: Float) {
            this@ScriptAnimal.applyForce(Position3D(0f), 4f, dt)
            // The turn ends when the clip that start played on track 0 completes. If that track is
            // empty, checkNotNull throws.
            if (checkNotNull(this@ScriptAnimal.tracks[0]).isComplete) {
                // Flipping gives targetDir, because start has already finished the task when the
                // animal faced targetDir and only two directions are allowed.
                this@ScriptAnimal.setDirection(PlayerState.flip(this@ScriptAnimal.direction))
                this@ScriptAnimal.applyDirection()
                val newVel = this@ScriptAnimal.velocity
                newVel.getValues()[0] = 0f
                newVel.getValues()[1] = 0f
                newVel.getValues()[2] = 0f

                // With moveSpeed 3, dampening 1.5 and a right facing, x velocity is 2. A walk with
                // walkSpeed 0.5 makes it 1.
                this@ScriptAnimal.velocity.getValues()[0] = this@ScriptAnimal.moveSpeed * PlayerState.sign(this@ScriptAnimal.direction) / this@ScriptAnimal.dampening
                if (this@ScriptAnimal.baseAnimation == "walk") {
                    this@ScriptAnimal.velocity.getValues()[0] *= this@ScriptAnimal.walkSpeed
                }
                finish()
            }
        }

        public override fun start() {
            this@ScriptAnimal.body.setVisible(true)
            // Already facing targetDir: the task finishes without playing a clip.
            if (this.targetDir == this@ScriptAnimal.direction) {
                finish()
                return
            }
            var anim = this@ScriptAnimal.baseAnimation + "/" + this.animSuffix
            // A gait without its own turn clip turns with the walk one.
            if (!this@ScriptAnimal.spine.state.hasAnimation(anim)) {
                this@ScriptAnimal.switchToWalk()
                anim = this@ScriptAnimal.baseAnimation + "/" + this.animSuffix
            }
            // Played once with no mix on track 0, the track that update polls for completion.
            this@ScriptAnimal.playAnimation(0, anim, false, mixDuration = 0f)
        }
    }

    /** The animal's own clips, numbered for [PlayAnim]; none by default. */
    protected open val clips: Array<String> = emptyArray()

    /** Plays the animal's clip number [index] (of [clips]) once. */
    inner class PlayAnim(index: Int) : AnimAction(this@ScriptAnimal.clips[index])

    companion object {}
}

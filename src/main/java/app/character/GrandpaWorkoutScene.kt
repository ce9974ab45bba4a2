/*
 * Builds a queued command sequence for a character's exercise routine. buildSequence picks a
 * waypoint and offset from the season, the stage and random draws, and moves the actor there. It
 * then appends either an autumn routine or a stage routine (stretch, workout or lotus), followed
 * by closing return, pause, clear and hop commands. The animation hooks keep fitness clips facing
 * forward, give them their own movement and track speeds, and stop head tracking during lotus
 * poses. The two moonwalk tasks share spt and trackMoonwalk, and only the right task sets spt, so
 * the left task relies on the right one having started first.
 */
package app.character

import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.PauseBehavior
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.geom.Point2D
import app.landscape.VillageActor.ClearAction
import animal.task.SetStateAction
import app.mood.Mood
import app.core.AppContext
import app.core.PlayerState
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Scene for one actor whose routine depends on stage (0 stretch, 1 workout, 2 lotus) and on the
 * skin chosen from mood.
 */
class GrandpaWorkoutScene(controller: ActorController,
                          actor: Actor,
                          private val stage: Int,
                          private val mood: Mood,
                          waypoints: Int = 0
                    ) : BaseScene("grandpa_workout", controller, actor, waypoints) {

    /**
     * Spine entry of the moonwalk clip now playing; both moonwalk tasks read it in update to
     * measure progress, and it is lateinit, so it must be assigned in start before that.
     */
    private lateinit var trackMoonwalk: rs.lib.mp.spine.SpineTrackEntry
    /**
     * Stays null until setSeason is called; "autumn" switches buildSequence to the autumn branch.
     */
    private var season: String? = null
    /**
     * Actor position captured when the right moonwalk starts; both moonwalk tasks slide between it
     * and a point 70 units to its right.
     */
    private var spt = Point2D()

    /**
     * Returned by getTrackSpeedScale for the listed fitness clips.
     */
    private var speedScale: Float = 0f
    /**
     * Code elsewhere reaches these clips by index, so reordering breaks every animNames[n]: 0 to 2
     * are the wheel clips in getAnimationSpeed, and 3 and 18 to 23 are the lotus clips in
     * isLookAllowed.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )

    init {
        // Inverse of the base scale; for example, baseScale 2 gives 0.5, so those clips play at
        // half speed.
        speedScale = 1f / baseScale
        val seasonContent = if (season == "autumn") {
            "naked_flowers"
        } else {
            // Skin comes from the mood type, and any type other than these three throws, so
            // construction fails.
            val moodType: Mood.MoodType = mood.type
            if (moodType === Mood.MoodType.NAKED) {
                // A naked skin name is drawn at random on each construction.
                BaseScene.nakedSkinNames().random()
            } else if (moodType === Mood.MoodType.HEADBAND) {
                "sport"
            } else if (moodType === Mood.MoodType.WINTER_HAT) {
                "sport2"
            } else {
                throw NoWhenBranchMatchedException()
            }
        }

        setSkin(seasonContent)
    }

    override fun getRotationAnim(walkAnim: String, minRotation: Boolean): String? {
        // Any clip in animNames turns via "rotation/0" instead of the base rotation clip.
        if (animNames.contains(walkAnim)) {
            return "rotation/0"
        }
        return super.getRotationAnim(walkAnim, minRotation)
    }

    override fun getAnimationSpeed(name: String, moment: Float): Float {
        // Wheel idle moves at twice walkDistance and wheel start at half; wheel finish moves at
        // twice until moment 0.6 and then stops, so moment 0.7 gives 0 and the actor halts while
        // the clip ends.
        return if (name == animNames[0]) {
            2 * walkDistance
        } else if (name == animNames[1]) {
            walkDistance * .5f
        } else if (name == animNames[2]) {
            if (moment < .6f) {
                2 * walkDistance
            } else {
                0f
            }
        } else {
            super.getAnimationSpeed(name, moment)
        }
    }

    fun setSeason(season: String?) {
        this.season = season
        // The season is set after construction, so its skin goes on here.
        if (season == "autumn") setSkin("naked_flowers")
    }

    /** The season under the name the shots use ("autumn"). */
    fun setProgram(program: String?) = setSeason(program)

    override fun onSetup() {
        // nothing is needed here
    }

    override fun buildSequence() {
        var moonPt: Point2D = Point2D(0f)
        var changeIfMoonWalkInAnother = false
        // In stage 2 there is a one-in-two chance of heading for waypoint 8 instead.
        if (stage == 2 && random.nextInt(2) == 0) {
            changeIfMoonWalkInAnother = true
        }
        val waypointId: Int
        if (season == "autumn") {
            waypointId = 0
            // The offset is a quarter of the vector from node 2 to node 0, with its first
            // coordinate zeroed.
            moonPt = waypoints.node(0).point().minus(waypoints.node(2).point()).times(.25f)
            moonPt.coords()[0] = 0f
        } else if (changeIfMoonWalkInAnother) {
            waypointId = 8
        } else {
            if (random.nextInt(2) == 0) {
                waypointId = 9
            } else {
                waypointId = 0
                // exitAt lies in [0.2, 0.5); for example, nextFloat 0.5 gives 0.35 of the
                // node-2-to-node-0 vector.
                val exitAt = .2f + random.nextFloat() * .3f
                moonPt = waypoints.node(0).point().minus(waypoints.node(2).point()).times(exitAt)
            }
        }
        // With flag 1 the actor goes straight to the node with the offset; otherwise it leaves
        // home, may pause, then loops to the node.
        if (hasFlag(1)) {
            moveToNodeWithOffset(waypointId, moonPt.copy())
        } else {
            leaveHome()
            // The pause is added only for a lazy mood when pauses are not suppressed.
            if (mood.isLazy() && !isPauseSuppressed()) {
                addCmd(BaseScene.PauseAction())
            }
            addCmd(LoopBehavior(waypointId, moonPt.copy()))
        }
        // Autumn returns early, skipping both the stage routine and the closing return, pause,
        // clear and hop commands.
        if (season == "autumn") {
            addAutumnSequence()
            return
        }

        // A stage outside 0 to 2 adds no routine but still gets the closing commands.
        when (stage) {
            0 -> addStretchSequence()
            1 -> addWorkoutSequence()
            2 -> addLotusSequence()
        }
        addCmd(LoopBehavior(2))
        addCmd(PauseBehavior())
        addCmd(ClearAction())
        addCmd(DuckHopAction())
    }

    private fun addAutumnSequence() {
        // A count of 0 makes the wheel play only its start and finish clips before the slopes
        // clip.
        addCmd(WheelAction(0))
        addCmd(AnimAction(animNames[12]))
    }

    private fun addWorkoutSequence() {
        // This seeded local random shadows the scene's random for the rest of the method, so the
        // repeat counts and sweat draws follow AppContext.seed, while the exercise order comes
        // from shuffled().
        val random = Random(AppContext.seed)
        var index = 0
        // Each of the seven exercises runs exactly once, in shuffled order.
        for (i in (0..6).shuffled()) {
            when (i) {
                0 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[15]))
                    // nextInt(3, 7) yields 3 to 6 press repetitions.
                    val pressCount = random.nextInt(3, 7)
                    for (ii in 0 until pressCount) {
                        addCmd(AnimAction("fitness/press_anmation", true))
                    }
                    addCmd(AnimAction(animNames[10], true))
                }
                1 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[16]))
                    // Yields 2 to 5 plank holds.
                    val plankCount = random.nextInt(2, 6)
                    for (ii in 0 until plankCount) {
                        addCmd(AnimAction("fitness/workout_plank_idle", true))
                    }
                    addCmd(AnimAction(animNames[11], true))
                }
                2 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[12]))
                }
                3 -> {
                    // Yields 1 or 2 wheels, played once with state 2 and then again with state 1
                    // using the same count.
                    var wheelCount = random.nextInt(1, 3)
                    addCmd(SetStateAction(2))
                    addCmd((WheelAction(wheelCount)))
                    addCmd(SetStateAction(1))
                    addCmd((WheelAction(wheelCount)))
                }
                4 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[13]))
                }
                5 -> {
                    // State 1 is set before the right moonwalk, whose completion sets direction 2
                    // for the left one.
                    addCmd(SetStateAction(1))
                    addCmd(MoonwalkRightAction())
                    addCmd(MoonwalkLeftAction())
                }
                6 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[5]))
                }
            }

            // Every exercise after the first has a 60% chance (nextFloat above 0.4) of being
            // followed by the sweat clip.
            if (index >= 1 && random.nextFloat() > .4f) {
                addCmd(AnimAction(animNames[4]))
            }
            index++
        }

        addCmd(AnimAction(animNames[17], true))
    }

    private fun addStretchSequence() {
        var index = 0
        // The four workout clips run once each in shuffled order; here the sweat draw uses the
        // scene's random, not a seeded one.
        for (i in (0..3).shuffled()) {
            when (i) {
                0 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[6]))
                }
                1 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[7]))
                }
                2 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[8]))
                }
                3 -> {
                    addCmd(SetStateAction(PlayerState.randomDirection()))
                    addCmd(AnimAction(animNames[9]))
                }
            }

            if (index >= 1 && random.nextFloat() > .4f) {
                addCmd(AnimAction(animNames[4]))
            }
            index++
        }

        addCmd(AnimAction(animNames[17], true))
    }

    override fun getTrackSpeedScale(trackIndex: Int, name: String): Float {
        // Only these names get speedScale; every other clip keeps the base track speed scale.
        if (
            name == "fitness/moon_walk"
            || name == "fitness/workout_plank_start"
            || name == "fitness/workout_plank_finish"
            || name == "fitness/press_finish"
            || name == "fitness/headstand"
            || name == "fitness/wheel"
            || name == "fitness/workout_1"
            || name == "fitness/workout_2"
            || name == "fitness/workout_3"
            || name == "fitness/workout_4"
            || name == "fitness/press_start"
            || name == "fitness/press_anmation"
            || name == "fitness/slopes"
            || name == "fitness/sit_up1") {
            return speedScale
        }
        return super.getTrackSpeedScale(trackIndex, name)
    }

    private fun addLotusSequence() {
        val random = Random(AppContext.seed)
        // Both lotus variants run in shuffled order, each with 4 or 5 idle repeats.
        for (i in (0..1).shuffled().take(2)) {
            when (i) {
                0 -> {
                    addCmd(AnimAction(animNames[18]))
                    val n = random.nextInt(4, 6)
                    for (ii in 0 until n) {
                        addCmd(AnimAction(animNames[19], true))
                    }
                    addCmd(AnimAction(animNames[20], true))
                }
                1 -> {
                    addCmd(AnimAction(animNames[21]))
                    val n = random.nextInt(4, 6)
                    for (ii in 0 until n) {
                        addCmd(AnimAction(animNames[22], true))
                    }
                    // nextInt(10) below 8 gives the levitation idle 80% of the time; otherwise one
                    // more face idle plays before the face finish.
                    addCmd(AnimAction(animNames[if (random.nextInt(10) < 8) 23 else 22], true))
                    addCmd(AnimAction(animNames[3], true))
                }
            }
        }
    }

    override fun isLookAllowed(baseAnim: String): Boolean {
        // The head does not follow the look target during the lotus animations.
        if (listOf(animNames[3], animNames[18], animNames[19], animNames[20], animNames[21], animNames[22], animNames[23]).contains(baseAnim)) {
            return false
        }
        return super.isLookAllowed(baseAnim)
    }
    
    companion object {

    }

    /**
     * Queues the wheel start clip, then abs(count) idle loops, then the finish, all on track 0;
     * update moves the actor along path 0 each frame.
     */
    inner class WheelAction(private val count: Int) : AnimalTask() {

        private val taskName = "wheel($count)"

        override val name get() = taskName
        
        override fun update(dt: Float) {
            moveAlong(0, dt)
        }

        override fun start() {
            val spt = Point2D(0f)
            vel.components()[0] = spt.coords()[0]
            vel.components()[2] = spt.coords()[1]
            this@GrandpaWorkoutScene.playAnimation(0, animNames[1], false)
            val n = abs(count)
            for (i in 1..n) {
                this@GrandpaWorkoutScene.playAnimation(0, animNames[0], false, true)
            }
            this@GrandpaWorkoutScene.playAnimation(0, animNames[2], false, true)
        }
    }

    /**
     * Plays the moonwalk clip while update slides the actor from spt to 70 units right; completion
     * of the following "rotation/0" clip ends the task.
     */
    inner class MoonwalkRightAction : AnimalTask() {
        private val taskName: String = "moonwalkR"

        override val name get() = taskName

        override fun start() {
            this@GrandpaWorkoutScene.spt = actorPosition
            // checkNotNull throws if playAnimation returns no entry.
            trackMoonwalk = checkNotNull(this@GrandpaWorkoutScene.playAnimation(0, animNames[14], false))
            // The task finishes only from this completion callback, after setting direction 2 and
            // resetting the pose.
            this@GrandpaWorkoutScene.playAnimation(0, "rotation/0", false, true)?.runOnComplete { onMoonwalkRightDone(this@MoonwalkRightAction) }
            val spt = Point2D(0f)
            vel.components()[0] = spt.coords()[0]
            vel.components()[2] = spt.coords()[1]
        }

        private fun onMoonwalkRightDone(task: MoonwalkRightAction) {
            setDirection(2)
            this@GrandpaWorkoutScene.resetPose()
            task.finish()
        }

        override fun update(dt: Float) {
            val spt: Point2D = this@GrandpaWorkoutScene.spt
            val pt = spt.plus(Point2D(70f, 0f))
            // progress of the moonwalk track, clamped to 0..1
            val n = trackMoonwalk.trackTime / (trackMoonwalk.trackTime + trackMoonwalk.trackRemainingTime)
            val dx = n.coerceIn(0f, 1f)
            // At 0.25 progress, worldX is spt.x plus 17.5.
            spineActor.worldX = spt.coords()[0] + (pt.coords()[0] - spt.coords()[0]) * dx
        }
    }

    /**
     * Replays the moonwalk clip and slides the actor back from 70 units right of spt to spt,
     * reusing the spt captured by the right task.
     */
    inner class MoonwalkLeftAction : AnimalTask() {
        private val taskName: String = "moonwalkL"

        override val name get() = taskName

        override fun start() {
            trackMoonwalk = checkNotNull(this@GrandpaWorkoutScene.playAnimation(0, animNames[14], false, true))
            this@GrandpaWorkoutScene.playAnimation(0, "rotation/0", false, true)?.runOnComplete { onMoonwalkLeftDone(this@MoonwalkLeftAction) }
        }

        private fun onMoonwalkLeftDone(task: MoonwalkLeftAction) {
            // On completion the direction becomes 1, the same state the workout set before the
            // right moonwalk.
            setDirection(1)
            this@GrandpaWorkoutScene.resetPose()
            task.finish()
        }

        override fun update(dt: Float) {
            val spt: Point2D = this@GrandpaWorkoutScene.spt
            val pt = spt.plus(Point2D(70f, 0f))
            // progress of the moonwalk track, clamped to 0..1
            val n = trackMoonwalk.trackTime / (trackMoonwalk.trackTime + trackMoonwalk.trackRemainingTime)
            val dx = n.coerceIn(0f, 1f)
            // At 0.25 progress, worldX is the right end minus 17.5.
            spineActor.worldX = pt.coords()[0] + (spt.coords()[0] - pt.coords()[0]) * dx
        }
    }
}

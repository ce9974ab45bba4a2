/*
 * Runs the grandpa's trip to the well: he comes out of home, or is placed at node 33 if he is
 * already out, plays a take-water clip in step with the well actor, then walks away and leaves.
 * start queues the whole sequence, so onIdle adds nothing. Walk clips are swapped for bucket and
 * diagonal variants by depth and flip, and the home in and home out animations and their mix times
 * are overridden. TakeWater stops movement and finishes when the grandpa's track 0 is done.
 */
package app.character

import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.PauseBehavior
import app.landscape.VillageActor.ClearAction
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor

class GrandpaWell(controller: ActorController, actor: Actor, startFlags: Int = 0) : BaseScene("grandpa_well", controller, actor, startFlags) {

    override val initialState: Int
        get() = 0

    init {
        setStartDelay(0f)
    }

    private val spineObject get() = wellActor.spineObject

    /**
     * Looked up by name in the container on each access.
     */
    private val wellActor get() = container.getChildByName("well_spn") as Actor

    override fun getAnimationSpeed(name: String, pc: Float): Float {
        // Well walk clips move at the walk distance times the walk speed.
        if (name.startsWith("well/") && name.contains("walk")) return walkDistance * walkSpeed
        return super.getAnimationSpeed(name, pc)
    }

    /**
     * Only replaces the clip when the base animation is "walk"; any other base animation uses the
     * base choice.
     */
    override fun chooseAnim(z: Float, flip: Boolean): String {
        val base = baseAnimation
        return if (base == "walk") {
            if (flip) {
                if (z < 20) {
                    // Near the well (z under 20) the bucket is shown full on the way back and
                    // empty on the way out, judged by direction.
                    if (direction != 1) "well/walk_full_bucket" else "well/walk_empty_bucket"
                } else {
                    "well/diagonal_walk_45"
                }
            } else {
                // Without flip: the empty bucket near the well (z under 20), otherwise the
                // diagonal walk away from 45.
                if (z < 20) {
                    "well/walk_empty_bucket"
                } else {
                    "well/diagonal_walk_from_45"
                }
            }
        } else super.chooseAnim(z, flip)
    }

    override fun getInAnimation(i: Int): Pair<String, String> {
        // The same pair for every value of i.
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getOutAnimation(z: Boolean): Pair<String, String> {
        // The direction is set and the pose reset before the pair is returned.
        direction = 1
        resetPose()
        require(z)
        return Pair(if (z) "well/home_out" else "", "open_home_out")
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Home out cuts in with no blend; home in at 45 blends over 0.25 seconds.
        return if (next.contains("home_out")) 0f else if (next.contains("home_in_45")) 0.25f else super.getMixDuration(cur, next)
    }

    /**
     * No commands are added here; start queues the whole trip.
     */
    override fun onIdle() {
    }

    override fun start() {
        if (this.hasMask(1)) {
            direction = 1
            resetPose()
            placeAt(33)
        } else {
            leaveHome()
            // Continuous, so he walks on to node 33 without stopping.
            val cmd = LoopBehavior(33)
            cmd.setContinuous(true)
            addCmd(cmd)
        }
        // After the water comes the same leave sequence as in the other scenes.
        addCmd(TakeWater())
        addCmd(LoopBehavior(2))
        addCmd(PauseBehavior())
        addCmd(ClearAction())
        addCmd(DuckHopAction())
        super.start()
    }


    inner class TakeWater : AnimalTask() {
        override val name = "takeWater"

        override fun start() {
            playAnimation(0, "well/take_water", false)
            // Starts the well's own clip on its track 0 at the same time as the grandpa's clip.
            spineObject.setAnimation(0, "animation", false, false)
            val target = velocity
            val zero = Point2D(0f)
            // Sets the x and z velocity to 0, so he stands still while drawing water.
            target.values[0] = zero.data[0]
            target.values[2] = zero.data[1]
        }

        override fun update(dt: Float) {
            val te = tracks[0]
            val current = spineObject.state.getCurrent(0)
            // Keep the well animation in step with the grandpa's track
            if (te != null && current != null) {
                current.trackTime = te.trackTime
            }
            // The task ends when the grandpa's track 0 is empty or its clip is complete, which
            // lets the leave commands run.
            if (te == null || te.isComplete) {
                finish()
            }
        }


    }

    companion object
}

package app.cat.behavior

import animal.task.DuckHopAction
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.transition.TransitionFactory
import kotlin.random.Random

/**
 * Idle behavior when a cat walks around on its own.
 * Idle animations are played in random combinations.
 */
class TrackIdleBehavior(actor: Actor): CatScript(actor) {
    private lateinit var startPose: Pose

    /**
     * Queues the tail animation at least once and at most 10 times; each further repeat has a 10%
     * chance.
     */
    private fun addIdle() {
        var i = 0
        while (i < 10) {
            addPlayAnimationCmd("walk/track/tail")
            if (Random.nextFloat() > .1f) return
            i++
        }
    }

    private fun addLookAround() {
        addPlayAnimationCmd("walk/track/look_around")
    }

    private fun addLookFace() {
        addPlayAnimationCmd("walk/track/look_face")
    }

    /**
     * Return to the start pose and finish
     */
    private fun enterStartPose() {
        addCmd(CatChangePoseAction(startPose))
        addCmd(DuckHopAction())
    }

    /**
     * Continue with either a sitting or a lying behavior
     */
    private fun chooseRandomPose() {
        TransitionFactory.runWeighted(0.5f to ::randomiseSit, 0.5f to ::randomiseLie)
    }

    /**
     * Almost always a single sniff: a repeat happens only when the draw is at most 0.01, capped at
     * 10 plays.
     */
    private fun addSniff() {
        var i = 0
        while (i < 10) {
            addPlayAnimationCmd("walk/track/sniff")
            if (Random.nextFloat() > .01f) return
            i++
        }
    }

    /**
     * Just play some random idle animations on our solid feet.
     */
    private fun addStandIdles() {
        var i = 0
        while (i < 10) {
            // The four weights are equal, so each idle kind is equally likely whatever runWeighted
            // does with weights summing to 0.8.
            TransitionFactory.runWeighted(.2f to ::addIdle, .2f to ::addLookFace, .2f to ::addLookAround, .2f to ::addSniff)

            // Another round follows with 20% chance, so usually one idle group is queued, at most
            // 10.
            if (Random.nextFloat() > .2f) return
            i++
        }
    }

    private fun randomiseLie() {
        val s = LieIdleBehavior(spineActor)
        addScriptCmd(s)
    }

    private fun randomiseSit() {
        addScriptCmd(SitIdleBehavior(spineActor))
    }

    override fun onStart5() {
        hideOnFinish = false
        // Captured here so enterStartPose, queued later in onSetup, returns to the pose the cat
        // had when this script began.
        startPose = catController.pose

        // A standing cat only sometimes plays stand idles; any other pose always hands over to a
        // sit or lie behavior.
        if (startPose == Pose.STAND) {
            if (Random.nextFloat() < .5f) {
                addStandIdles()
            }
        } else {
            chooseRandomPose()
        }
    }

    override fun onSetup() {
        if (Random.nextFloat() < .5f) {
            enterStartPose()
        } else {
            chooseRandomPose()
        }
    }
}

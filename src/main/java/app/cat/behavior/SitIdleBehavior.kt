/*
 * At start, saves the controller's pose, switches to SIT and queues one to ten weighted segments:
 * random idle clips with pauses, or the start, loop and end clips of a front or back lick. It then
 * queues a change back to the saved pose and a DuckHopAction. onExit also writes the saved pose to
 * the controller.
 */
package app.cat.behavior

import animal.task.DuckHopAction
import app.util.NameGenerator
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.transition.TransitionFactory
import kotlin.random.Random

class SitIdleBehavior(actor: Actor): CatScript(actor) {

    /**
     * Set in onStart5; if onExit runs before that, reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startPose: Pose

    private fun addSitIdle() {

        for (i in 0 until 10) {
            addPlayAnimationCmd(TransitionFactory.randomItem(sitIdleAnimations))
            // The pause is 0 to just under 5000 ms.
            addDelayCmd((Random.nextFloat()*5000).toLong())
            if (Random.nextFloat() > .5f) break
        }
    }

    private fun addSitLickBack() {
        addPlayAnimationCmd("sit/lick_back_start")

        for (i in 0 until 10) {
            addPlayAnimationCmd("sit/lick_back_loop")
            // Each pass stops with probability 0.8, so the loop clip usually plays once and at
            // most ten times.
            if (Random.nextFloat() > .2f) break
        }

        addPlayAnimationCmd("sit/lick_back_end")
    }

    private fun addSitLickFront() {
        addPlayAnimationCmd("sit/lick_front_start")

        for (i in 0 until 10) {
            addPlayAnimationCmd("sit/lick_front_loop")
            if (Random.nextFloat() > .2f) break
        }

        addPlayAnimationCmd("sit/lick_front_end")
    }

    override fun onStart5() {
        hideOnFinish = false
        startPose = catController.pose

        addCmd(CatChangePoseAction(Pose.SIT))

        for (i in 0 until 10) {
            TransitionFactory.runWeighted(.5f to ::addSitIdle, .1f to ::addSitLickFront, .1f to ::addSitLickBack)
            if (Random.nextFloat() > .2f) break
        }

        addCmd(CatChangePoseAction(startPose))
        addCmd(DuckHopAction())

    }

    override fun onSetup() {

    }

    override fun onExit() {
        catController.pose = startPose
    }

    companion object {
        private val sitIdleAnimations = NameGenerator.makeSequence("sit/idle_", 5, 1)
        private val sitTrackPrefix = "sit/track"
        private val sitTrackHeadAnimation = "$sitTrackPrefix/head"
        private val sitTrackTailAnimation = "$sitTrackPrefix/tail"
    }
}

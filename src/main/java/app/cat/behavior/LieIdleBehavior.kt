/*
 * Queues a lying idle sequence during setup. Between one and ten weighted picks choose between
 * resting, which is the rest pose plus random idle clips, and lying on the back, which is the back
 * pose plus scratch-asking clips. A DuckHopAction always comes last, and the actor stays visible
 * when the sequence ends.
 */
package app.cat.behavior

import animal.task.DuckHopAction
import app.util.NameGenerator
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.transition.TransitionFactory
import kotlin.random.Random

class LieIdleBehavior(actor: Actor): CatScript(actor) {

    private fun addBack() {
        addCmd(CatChangePoseAction(Pose.LIE_BACK))

        for (i in 0 until 10) {
            playScratchAsk()
            // Each pass stops with probability 0.5, so the clip plays between 1 and 10 times.
            if (Random.nextFloat() > .5f) break
        }
    }

    private fun playScratchAsk() {
        addPlayAnimationCmd("lie/back/asking_scratch")
    }

    private fun addRest() {
        addCmd(CatChangePoseAction(Pose.LIE_REST))
        playLieIdle()
    }

    private fun playLieIdle() {
        for (i in 0 until 10) {
            addPlayAnimationCmd(TransitionFactory.randomItem(lieIdleAnimations))
            if (Random.nextFloat() > .2f) break
        }
    }

    override fun onStart5() {
        hideOnFinish = false
    }

    override fun onSetup() {
        for (i in 0 until 10) {
            TransitionFactory.runWeighted(.5f to ::addRest, .2f to ::addBack)
            // Each pass stops with probability 0.8, so most runs make a single pick.
            if (Random.nextFloat() > .2f) break
        }

        addCmd(DuckHopAction())

    }

    companion object {
        private val lieIdleAnimations = NameGenerator.makeSequence("lie/rest/idle_", 4, 1)
    }
}

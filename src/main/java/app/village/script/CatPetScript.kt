/*
 * Runs a two-pet cat scene between an IdleYawnBehavior (A) and a GrandmaBench (B), and A's
 * petsLeft counter drives both sides. A's first think sets up the cat and pets, and its second
 * pets and queues the ending. Its third ends A and sets pendingFinish, so B's next think ends B.
 * onEnd undoes the cat attachment and B's pseudoZ.
 */
package app.village.script

import animal.task.EndAction
import animal.task.PauseAction
import animal.task.SoundAction
import animal.task.TimedSpineAction
import app.cat.behavior.IdleYawnBehavior
import app.landscape.VillageActor
import grandma.GrandmaBench
import rs.lib.mp.script.Script

class CatPetScript(
    actorA: VillageActor,
    actorB: VillageActor
) : PairScript(actorA, actorB, PairScript.StartMode.BOTH) {

    private var firstTime = true
    private var petsLeft = 2
    private var pendingFinish = false

    /**
     * PairScript.end calls this on every finish signal, so it may run more than once; detachCat
     * runs only while isCatHidden is true.
     */
    override fun onEnd() {
        val actor = getActorA()
        check(actor is IdleYawnBehavior)
        if (actor.isCatHidden) actor.detachCat()
        val actorB = getActorB()
        check(actorB is GrandmaBench)
        // NaN replaces the pseudoZ that thinkingB set on its first call.
        actorB.body.pseudoZ = Float.NaN
    }

    override fun thinkingA(vA: VillageActor) {
        require(vA is IdleYawnBehavior)
        if (petsLeft == 0) {
            vA.switchCommand(EndAction())
            pendingFinish = true
            return
        }
        // petsLeft falls from 2 to 1 on the first think, which adds the cat call and start clips,
        // and from 1 to 0 on the second, which adds the end clip and CatPetEndStep.
        petsLeft--
        if (petsLeft == 1) {
            vA.attachCat()
            vA.addCmd(PauseAction())
            vA.addPlayAnimationCmd("scene/grandma_pet/call_cat")
            vA.addCmd(PauseAction())
            val cmd = SoundAction("core/cat-01")
            cmd.setDelay(500)
            cmd.setVolume(0.1f)
            vA.addCmd(cmd)
            vA.addAnimation("scene/grandma_pet/start")
        }
        vA.addCmd(PauseAction())
        val cmd = SoundAction("village/cat_purr_long.ogg")
        cmd.setDelay(500)
        vA.addCmd(cmd)
        vA.addAnimation("scene/grandma_pet/pet_cat")

        if (petsLeft == 0) {
            vA.addCmd(PauseAction())
            vA.addAnimation("scene/grandma_pet/end")
            vA.addScriptCmd(CatPetEndStep(vA))
        }
    }

    override fun thinkingB(vB: VillageActor) {
        check(vB is GrandmaBench)
        if (pendingFinish) {
            vB.switchCommand(EndAction())
            return
        }
        if (firstTime) {
            // Keeps B drawn against waypoint 34 while the scene runs; onEnd clears it.
            vB.body.pseudoZ = vB.waypoints.getNode(34).position.coords()[1] + 65 - 1f
            vB.addCmd(PauseAction())
            vB.addAnimation("bench/cat_scene/call_cat")
            vB.addCmd(PauseAction())
            vB.addAnimation("bench/cat_scene/start")
            firstTime = false
        }
        vB.addCmd(PauseAction())
        vB.addAnimation("bench/cat_scene/pet_cat")
        // B reads A's counter, so it queues the end clip only on a think that comes after A's
        // second think.
        if (petsLeft == 0) {
            vB.addCmd(PauseAction())
            vB.addAnimation("bench/cat_scene/end")
        }
    }

    private class CatPetEndStep(
        private val cat: VillageActor
    ) : Script() {
        override fun doStart() {
            val actor = cat as IdleYawnBehavior
            actor.detachCat()
            val spineActor = cat.spineActor
            spineActor.screenX =
                spineActor.screenX - IdleYawnBehavior.pivotOffset.coords()[0] * spineActor.screenScale
            actor.addCmd(TimedSpineAction(0))
            done()
        }
    }

}

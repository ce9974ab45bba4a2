/*
 * Plays a fixed bench scene: A, required to be a GrandpaBench, queues clips 23 to 26, and B, a
 * GrandmaBench, queues clips 3 to 6, with a pause between clips and EndAction last.
 */
package app.village.script

import animal.task.EndAction
import animal.task.PauseAction
import app.character.GrandpaBench
import app.landscape.VillageActor
import grandma.GrandmaBench

class AFirstScript(
    actorA: VillageActor,
    actorB: VillageActor,
    startNow: StartMode
) : PairScript(actorA, actorB, startNow) {

    /**
     * A_FIRST makes PairScript.adjustZOrder keep B's world Z at least 0.01 above A's, splitting
     * any closer pair around their midpoint.
     */
    init { setZOrder(ZOrderMode.A_FIRST) }

    override fun thinkingA(vA: VillageActor) {
        // A wrong actor type throws IllegalArgumentException on the first think.
        require(vA is GrandpaBench)
        vA.addCmd(vA.PlayAnim(23))
        vA.addCmd(PauseAction())
        vA.addCmd(vA.PlayAnim(24))
        vA.addCmd(PauseAction())
        vA.addCmd(vA.PlayAnim(25))
        vA.addCmd(PauseAction())
        vA.addCmd(vA.PlayAnim(26))
        vA.addCmd(EndAction())
    }

    override fun thinkingB(vB: VillageActor) {
        require(vB is GrandmaBench)
        vB.addCmd(vB.PlayAnim(3))
        vB.addCmd(PauseAction())
        vB.addCmd(vB.PlayAnim(4))
        vB.addCmd(PauseAction())
        vB.addCmd(vB.PlayAnim(5))
        vB.addCmd(PauseAction())
        vB.addCmd(vB.PlayAnim(6))
        vB.addCmd(EndAction())
    }

}

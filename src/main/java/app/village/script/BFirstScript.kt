/*
 * B's thinks drive this bench scene. B's first think queues clip 10 and a run of clip 11. Its
 * second think queues clip 12, ends B and sets seenFirst. Until then A queues clip 8 on each
 * think, and after that clip 7 and EndAction.
 */
package app.village.script

import animal.task.EndAction
import animal.task.PauseAction
import app.character.GrandpaBench
import app.landscape.VillageActor
import grandma.GrandmaBench
import kotlin.random.Random

class BFirstScript(
    actorA: VillageActor,
    actorB: VillageActor,
    startNow: StartMode
) : PairScript(actorA, actorB, startNow) {

    private var benchDone = false
    private var seenFirst = false
    init { setZOrder(ZOrderMode.B_FIRST) }

    override fun thinkingA(vA: VillageActor) {
        require(vA is GrandpaBench)
        if (seenFirst) {
            vA.addCmd(vA.PlayAnim(7))
            vA.addCmd(EndAction())
        } else {
            vA.addCmd(vA.PlayAnim(8))
        }
    }

    override fun thinkingB(vB: VillageActor) {
        require(vB is GrandmaBench)
        if (benchDone) {
            vB.addCmd(vB.PlayAnim(12))
            vB.addCmd(EndAction())
            seenFirst = true
        } else {
            vB.addCmd(vB.PlayAnim(10))
            // nextInt(5, 7) yields 5 or 6, and the inclusive range 0..repeats queues clip 11 six
            // or seven times.
            val repeats = Random.nextInt(5, 7)
            if (repeats >= 0) {
                for (i in 0..repeats) vB.addCmd(vB.PlayAnim(11))
            }
            benchDone = true
        }
    }

}

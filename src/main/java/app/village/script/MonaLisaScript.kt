/*
 * Plays an artist scene. A, a GrandpaArtist, queues start, six main steps, finish, then
 * MoveAction(9) and EndAction. B, a GrandmaBench, plays clips 7, 8 and 9 around a pause and
 * WaitAction(3000). No z order is set, so adjustZOrder leaves both actors as they are.
 */
package app.village.script

import animal.task.EndAction
import animal.task.MoveAction
import animal.task.PauseAction
import animal.task.WaitAction
import app.character.GrandpaArtist
import app.landscape.VillageActor
import grandma.GrandmaBench
import kotlin.random.Random

class MonaLisaScript(
    actorA: VillageActor,
    actorB: VillageActor,
    startNow: StartMode
) : PairScript(actorA, actorB, startNow) {

    override fun thinkingA(vA: VillageActor) {
        require(vA is GrandpaArtist)
        vA.addCmd(vA.PlayAnim("artist/monalisa/start"))
        // Each of the six steps adds optional clip i with chance 1 in 3 before main clip i, so the
        // loop queues 6 to 12 clips, 8 on average.
        for (i in 0..5) {
            if (Random.nextInt(3) == 0) {
                vA.addCmd(vA.PlayAnim(GrandpaArtist.optionalAnims()[i]))
            }
            vA.addCmd(vA.PlayAnim(GrandpaArtist.mainAnims()[i]))
        }
        vA.addCmd(vA.PlayAnim(GrandpaArtist.optionalAnims()[6]))
        vA.addCmd(PauseAction())
        vA.addCmd(vA.PlayAnim("artist/monalisa/finish"))
        vA.addCmd(MoveAction(9, MoveAction.MoveMode.MOVE))
        vA.addCmd(EndAction())
    }

    override fun thinkingB(vB: VillageActor) {
        require(vB is GrandmaBench) { "grandma on bench expected" }
        vB.addCmd(vB.PlayAnim(7))
        vB.addCmd(vB.PlayAnim(8))
        vB.addCmd(PauseAction())
        vB.addCmd(WaitAction(3000))
        vB.addCmd(vB.PlayAnim(9))
        vB.addCmd(EndAction())
    }
    

}

package app.village.script

import animal.task.EndAction
import animal.task.PauseAction
import animal.task.WaitAction
import app.character.GrandpaBench
import app.landscape.HumanType
import app.landscape.VillageActor
import actor.bench.DogActor
import grandma.GrandmaBench

/**
 * Dog and human scene with one turn; the HumanType value chooses the dog clip and the human's
 * animation.
 */
class HumanScript(
    actorA: VillageActor,
    actorB: VillageActor,
    private val human: HumanType
) : PairScript(actorA, actorB, PairScript.StartMode.BOTH) {

    private var turnsLeft = 1
    private var finished = false

    /**
     * A waits for finished, which B sets on its second think, so the dog loops its clips until
     * then.
     */
    override fun thinkingA(vA: VillageActor) {
        require(vA is DogActor)
        if (finished) {
            vA.switchCommand(EndAction())
            return
        }
        vA.addCmd(PauseAction())
        vA.addCmd(vA.Prepare(true))
        vA.addCmd(vA.PlayAnim(if (human == HumanType.GRANDPA) 16 else 17))
        vA.addCmd(vA.PlayAnim(18))
        vA.addCmd(WaitAction(1000))
    }

    override fun thinkingB(vB: VillageActor) {
        // Decrements to zero after one turn; on B's next think both ends are triggered.
        if (turnsLeft == 0) {
            vB.switchCommand(EndAction())
            finished = true
            return
        }
        turnsLeft--
        vB.addCmd(PauseAction())
        // A HumanType other than GRANDPA or GRANDMA queues only a pause for B.
        if (human == HumanType.GRANDPA) {
            check(vB is GrandpaBench)
            vB.addCmd(vB.PlayAnim(27))
        } else if (human == HumanType.GRANDMA) {
            check(vB is GrandmaBench)
            vB.addCmd(vB.PlayAnim(13))
        }
    }

}

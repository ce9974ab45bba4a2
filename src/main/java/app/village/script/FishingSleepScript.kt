/*
 * Ends a fishing-sleep scene. A, a FishingBehavior, plays the busted clip, turns around, runs 200
 * units along world X, walks to its tree spot, sits and ends. B, a BaseScene, ends at once and
 * plays its season's clips on its own, then cancels "fishing_sleep" and starts a random action.
 */
package app.village.script

import animal.task.AnimateBehavior
import animal.task.EndAction
import animal.task.GoTask
import animal.task.PauseAction
import app.cat.behavior.CatChangePoseAction
import app.cat.behavior.FishingBehavior
import app.cat.behavior.Pose
import app.cat.behavior.TreeSpot
import app.character.BaseScene
import app.landscape.VillageActor
import app.core.PlayerState
import rs.lib.mp.geom.Point2D

class FishingSleepScript(
    actorA: VillageActor,
    actorB: VillageActor
) : PairScript(actorA, actorB, PairScript.StartMode.BOTH) {

    override fun thinkingA(vA: VillageActor) {
        require(vA is FishingBehavior)
        vA.addCmd(PauseAction())
        vA.addPlayAnimationCmd("scene/fisher/fishing_busted")
        // Runs when the queue reaches it, after the busted clip, so the turn and the STAND pose
        // come before the run.
        vA.addCallbackCmd {
            vA.setDirection(PlayerState.flip(vA.direction))
            vA.applyDirection()
            vA.getCatController().setPose(Pose.STAND)
        }
        vA.addCmd(AnimateBehavior("run"))
        // The run target keeps A's world Z and lowers world X by 200, e.g. from 500 to 300.
        val goTask = GoTask(Point2D((vA.spineActor.worldX - 200f), vA.spineActor.worldZ))
        goTask.setWaitCycle(true)
        vA.addCmd(goTask)
        vA.addCmd(AnimateBehavior("walk"))
        vA.addCmd(vA.PlayAnim(2))
        val toSpot = GoTask(TreeSpot(vA).positionFor(vA))
        toSpot.setExact(true)
        vA.addCmd(toSpot)
        vA.addCmd(CatChangePoseAction(Pose.SIT))
        vA.addCmd(EndAction())
    }

    override fun thinkingB(vB: VillageActor) {
        check(vB is BaseScene)
        // Only the season id "winter" picks the winter clips; any other id uses the plain ones.
        val isWinter = vB.villageLandscape.context.state.season.getId() == "winter"
        vB.reset()
        vB.addCmd(PauseAction())
        vB.addAnimation(if (isWinter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        vB.addAnimation(if (isWinter) "winter_fishing/sleep/fishing_busted" else "cat/fishing_busted")
        vB.addCallbackCmd {
            vB.eventBus.cancel("fishing_sleep")
            vB.startAction(VillageActor.ActionMode.RANDOM)
        }
        // B ends on its first think: the end runs at once, and the queued animations and callback
        // follow it with B on its own.
        vB.switchCommand(EndAction())
    }

}

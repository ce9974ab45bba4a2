/*
 * Queues the animations that take the cat from its current pose to a target pose, followed by a
 * callback that records the new pose. The comparisons treat poses as ordered STAND, SIT, LIE_REST,
 * LIE_BACK. A move adds only the transitions it passes through. The whole sequence goes to the
 * front of the actor's command list, and this task finishes at once, so the sequence runs next.
 */
package app.cat.behavior

import animal.task.AnimAction
import animal.task.AnimalTask
import animal.task.CallbackAction
import java.util.ArrayList

class CatChangePoseAction(private val targetPose: Pose) : AnimalTask() {
    override val name = "CatChangePose"

    fun getCatController(): IdleActor = (actor() as ScriptCat).getCatController()

    override fun start() {
        val currentPose = getCatController().getPose()
        // Already in the target pose: nothing is queued and the stored pose is left unchanged.
        if (currentPose == targetPose) {
            finish()
            return
        }

        val commands = ArrayList<AnimalTask>()

        // For example, SIT to LIE_BACK skips sit/start, adds sit_to_rest and then rest_to_back.
        if (currentPose < targetPose) {
            if (currentPose == Pose.STAND) {
                commands.add(AnimAction("sit/start"))
            }
            if (currentPose <= Pose.SIT && targetPose >= Pose.LIE_REST) {
                commands.add(AnimAction("lie/rest/sit_to_rest"))
            }
            if (currentPose <= Pose.LIE_REST && targetPose == Pose.LIE_BACK) {
                commands.add(AnimAction("lie/back/rest_to_back"))
            }
        } else if (currentPose > targetPose) {
            if (currentPose == Pose.LIE_BACK && targetPose <= Pose.LIE_REST) {
                commands.add(AnimAction("lie/back/back_to_rest"))
            }
            if (currentPose >= Pose.LIE_REST && targetPose <= Pose.SIT) {
                commands.add(AnimAction("lie/rest/rest_to_sit"))
            }
            if (currentPose >= Pose.SIT && targetPose == Pose.STAND) {
                commands.add(AnimAction("sit/end"))
            }
        }

        // This callback comes last, so the stored pose changes only after the animations have
        // played.
        commands.add(CallbackAction {
            getCatController().setPose(targetPose)
        })

        // Index 0 puts the sequence ahead of any commands already queued and keeps its own order.
        actor().commands.addAll(0, commands)
        finish()
    }
}

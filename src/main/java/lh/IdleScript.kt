package lh

import animal.task.AnimAction
import animal.task.WaitAction
import app.character.ActorController
import app.character.BaseScene
import rs.lib.mp.gl.actor.Actor
import app.core.PlayerState

/**
 * Grandma idles by the home door (node 2): she comes out of the house (start flag 1: she is there
 * already) and stands, looking around now and then, until another scene replaces this one.
 *
 * @param variant the kind of idle (1: standing).
 */
class IdleScript(controller: ActorController, actor: Actor, startFlags: Int, val variant: Int) :
    BaseScene("grandma_idle", controller, actor, startFlags) {

    override fun play() {
        // Start flag 1: she is placed at the stand at once, facing right, instead of walking out.
        if (hasFlag(1)) {
            direction = PlayerState.RIGHT
            moveToNode(HOME_NODE, STAND_OFFSET, 0f)
            activate()
            applyDirection()
        } else {
            leaveHome()
            addMoveCmd(HOME_NODE, STAND_OFFSET, 0f)
        }
    }

    /** Called whenever grandma has nothing queued: she stands a while, then looks around. */
    override fun onIdle() {
        addCmd(AnimAction("idle"))
        // She stands 2000 to 5999 ms before looking around.
        addCmd(WaitAction(2000 + random.nextInt(4000)))
        // "idle" is in the list, so sometimes she just stays idle.
        addCmd(AnimAction(IDLE_ANIMATIONS[random.nextInt(IDLE_ANIMATIONS.size)]))
    }

    companion object {
        const val HOME_NODE = 2

        /** Where she stands, right of the home door. */
        const val STAND_OFFSET = 80f

        private val IDLE_ANIMATIONS = arrayOf("idle/look_around", "idle/look_back", "idle")
    }
}

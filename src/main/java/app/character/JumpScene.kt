package app.character

import animal.task.AnimAction
import app.mood.Mood
import rs.lib.mp.gl.actor.Actor

/**
 * Grandpa's ski jump: he jumps where he is (start flag 1) or comes out of the house first, plays
 * the clip of the action ("ski/jump" for "jump") once, and the scene ends.
 */
class JumpScene(controller: ActorController, actor: Actor, private val mood: Mood, startFlags: Int = 0) :
    BaseScene("grandpa_jump", controller, actor, startFlags) {

    private var action = "jump"

    fun setAction(value: String) {
        action = value
    }

    override fun play() {
        if (hasFlag(1)) activate() else leaveHome()
        // Queued after the start move, so the clip plays once grandpa is in place. setAction only
        // counts when called before play.
        addCmd(AnimAction("ski/$action"))
    }
}

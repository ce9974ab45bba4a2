/*
 * Plays one named clip once as a scene; sleigh/idle is the special case that moves randomly
 * forward and gives head clips a random scale. play queues the clip, activates the scene and hides
 * the spine actor before handing on to the base play.
 */
package app.character

import animal.task.AnimAction
import rs.lib.mp.gl.actor.Actor
import app.landscape.VillageActor.ActionMode
import app.math.RandomUtil
import app.mood.MoodNames

class GrandpaSingleAnimation: BaseScene {
    private val animationName: String
    private val idleAnimations: Array<String> = arrayOf("sleigh/idle")

    constructor(controller: ActorController, actor: Actor, animation: String, depth: Int): super("grandpa_single_animation", controller, actor, depth) {
        this.animationName = animation
    }

    /**
     * For sleigh/idle, each call draws a new scale between 7 and 14 for the second mood name or
     * head, and returns 1 for other head clips.
     */
    override fun getHeadScale(headAnim: String): Float {
        return if (animationName == idleAnimations[0])
            if (headAnim == MoodNames.names()[1] || headAnim == "head")
                RandomUtil.randomFloat(7f, 14f)
            else 1f
        else super.getHeadScale(headAnim)
    }

    /**
     * Overrides the start step with nothing.
     */
    override fun onStart() {
    }

    override fun play() {
        addCmd(AnimAction(animationName, false, true))
        if (animationName == idleAnimations[0])
            setMoveMode(ActionMode.RANDOM_FORWARD)
        activate()
        spineActor.setVisible(false)
        super.play()
    }
}

package app.character

import app.landscape.VillageActor
import app.landscape.VillageLandscape
import app.mood.Mood
import interaction.InteractionScript
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script

/**
 * The top script of grandpa (or grandma): it owns the human's [mood], dresses the human and runs one
 * scene at a time; a new scene cancels the one running before. It answers for its scene when
 * another actor asks whether the human is ready for a scene together.
 */
class ActorController(actor: Actor) : ActorScript(actor), InteractionScript {
    val mood: Mood = Mood()

    /** Dresses the human in the skin [name] for the scenes that follow. */
    fun setOutfit(name: String) {
        actor.spineObject.skeleton.setSkin(name)
    }

    /** Runs [scene] on the human; the scene running before is cancelled. */
    fun runScene(scene: Script) {
        // It rains for the scene when a "rain" event is on in the village.
        if (scene is VillageActor) mood.isRainy = scene.eventBus.isActive("rain")
        runScript(scene)
    }

    /** The running scene, or null. */
    fun getCurrentScript(): Script? = runningScript

    /** The human stands and idles, with no scene running: where it is, or by the house door. */
    fun startIdle(id: Any?) {
        // Any running scene is cancelled before the human idles.
        runningScript?.cancel()
        // A hidden human, inside the house, appears at the house door; a visible one idles where
        // it stands.
        if (!actor.visible) {
            val life = (actor.landscapeView.landscape as VillageLandscape).lifePart
            actor.setWorldPositionXZ(life.waypoints.getNode(HOME_NODE).position)
        }
        actor.visible = true
        actor.spineObject.state.setAnimation(0, IDLE_ANIMATION, true)
    }

    /**
     * Not ready when no scene runs, or when the scene is not an InteractionScript.
     */
    override fun isReady(): Boolean = (runningScript as? InteractionScript)?.isReady() ?: false

    companion object {
        const val IDLE_ANIMATION = "idle"

        /** The house door. */
        const val HOME_NODE = 2
    }
}

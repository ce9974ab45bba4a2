/*
 * While music plays, waits a random 0 to 5000 ms inclusive and howls; once the music stops, it
 * hops off instead.
 */
package actor.bench

import animal.task.DuckHopAction
import rs.lib.mp.gl.actor.Actor
import kotlin.random.nextLong

class MusicSeatBehavior(actor: Actor) : DogActor(actor) {
    init {
        setHideOnFinish(false)
    }

    override fun onSetup() {
        if (this.eventBus.isActive("music_play")) {
            val delay = LongRange(0L, 5000L)
            this.addDelayCmd(this.getRandom().nextLong(delay))
            this.addCmd(HowlCommand(0))
        } else {
            this.addCmd(DuckHopAction())
        }
    }

    override fun onStart() {
        this.activate()
    }
}

/*
 * On start, queues the seat_default pose; each setup then queues a howl and a 0 to 999 ms pause.
 */
package actor.bench

import animal.task.AnimAction
import animal.task.WaitAction
import rs.lib.mp.gl.actor.Actor
import kotlin.random.Random

class SeatDefaultBehavior(actor: Actor) : DogActor(actor) {
    override fun onSetup() {
        this.addCmd(HowlCommand(0))
        this.addCmd(WaitAction(Random.nextInt(1000)))
    }

    override fun onStart() {
        this.activate()
        this.addCmd(AnimAction("idle/seat_default"))
    }
}

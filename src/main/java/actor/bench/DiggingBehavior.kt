/*
 * Places the dog at spot 1 and shows it; each setup then queues a dig and a 0 to 999 ms wait.
 */
package actor.bench

import animal.task.AnimAction
import animal.task.WaitAction
import rs.lib.mp.gl.actor.Actor
import kotlin.random.Random

class DiggingBehavior(actor: Actor) : DogActor(actor) {
    override fun onSetup() {
        this.addCmd(AnimAction("idle/digs", true))
        this.addCmd(WaitAction(Random.nextInt(1000)))
    }

    override fun onStart() {
        this.placeAt(1)
        this.body.setVisible(true)
    }
}

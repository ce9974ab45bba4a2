/*
 * Runs the dog's scripts one at a time in a loop. After start it waits, then, outside story mode,
 * runs a BenchEntrance with a random index from 0 to 4. When that finishes, it waits again.
 * Scripts started through playScript, playScriptAt or playDefaultSequence use the same finish
 * listener, so they also lead back into the wait. The random source is seeded from
 * AppContext.seed, so the same seed gives the same waits and picks.
 */
package actor.bench

import app.landscape.VillageLandscape
import app.core.AppContext
import app.config.GameConfig
import view.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.DelayScript
import rs.lib.mp.script.Script
import rs.lib.mp.gl.actor.Actor
import kotlin.random.Random

class SpineScheduler(spineActor: Actor) : ActorScript(spineActor) {

    private val spineActor: Actor = spineActor
    private val landscapeView: LandscapeView = spineActor.landscapeView
    private val village = (this.landscapeView.getLandscape() as VillageLandscape).getLifePart()
    private val villageStage = this.village.getContainer()
    private val random by lazy { createRandomSource() }

    private fun onSequenceEndedSchedule() {
        scheduleDelayedScript()
    }

    private fun onSequenceEndedIdle() {
        scheduleRandomScript()
    }

    /**
     * Finishing a wait leads to a random script; finishing any other script leads to a new wait.
     */
    private val idleListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            onSequenceEndedIdle()
        }
    }
    private val sequenceListener = object : Script.Listener {
        override fun onFinish(s: Script) {
            onSequenceEndedSchedule()
        }
    }

    private fun getRandomSource(): Random {
        return (this.random)
    }

    private fun createRandomSource(): Random {
        return (Random(AppContext.seed))
    }

    private fun createActionBuilder(index: Int): (Actor) -> Unit {
        // The lambda ignores its argument and uses the scheduler's own actor; it runs when
        // whenReady invokes it.
        return { actor ->
            val seq = BenchEntrance(this.spineActor, index)
            this.runScript(seq, this.sequenceListener)
        }
    }

    private fun createDefaultBuilder(): (Actor) -> Unit {
        return { actor ->
            val seq = ActionSequenceBehavior(this.spineActor)
            this.runScript(seq, this.sequenceListener)
        }
    }

    private fun createRandomBuilder(): (Actor) -> Unit {
        return { actor ->
            val index = this.getRandomSource().nextInt(5)
            val seq = BenchEntrance(this.spineActor, index)
            this.runScript(seq, this.sequenceListener)
        }
    }

    private fun scheduleDelayedScript() {
        if (!this.isFinished && this.isRunning) {
            // The upper bound is exclusive, so the wait is 25000 to 34999.
            val item = DelayScript(getRandomSource().nextLong(25000L, 35000L))
            item.setTicker(this.landscapeView.getContext().ticker)
            this.runScript(item, this.idleListener)
        }
    }

    private fun scheduleRandomScript() {
        if (this.isFinished || !this.isRunning) return
        val isStory = GameConfig.isStory
        // In story mode the loop stops here, and nothing more starts until a play method is
        // called.
        if (isStory) return
        val builder = createRandomBuilder()
        this.spineActor.whenReady(builder)
    }

    fun getCurrentScript(): Script? {
        return (this.runningScript)
    }

    fun playScript(script: Script) {
        this.runScript(script, this.sequenceListener)
    }

    /** [playScript] under the name VillageShots uses. */
    fun startBehavior(script: Script) = playScript(script)

    fun playNextScript() {
        // Index -1 goes to BenchEntrance unchanged.
        this.playScriptAt(-1)
    }

    fun playScriptAt(index: Int) {
        val builder = createActionBuilder(index)
        this.spineActor.whenReady(builder)
    }

    fun playDefaultSequence() {
        val builder = createDefaultBuilder()
        this.spineActor.whenReady(builder)
    }

    override fun doStart() {
        this.scheduleDelayedScript()
        (super.doStart())
    }
}

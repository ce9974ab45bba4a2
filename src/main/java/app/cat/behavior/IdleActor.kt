/*
 * Runs a repeating idle loop for a cat actor. Starting the script schedules a delay timer; when it
 * finishes, a CatRoadScript is run once the actor is ready, and when that script (or any script
 * passed to runBehavior or scheduleRandomPose) finishes, the timer is scheduled again. Each step
 * checks isCancelled and isRunning, so cancelling or stopping the script ends the loop at the next
 * step. The class also stores the current pose and the last milk, grandma bench and fishing times
 * for other code to read and update.
 */
package app.cat.behavior

import app.core.AppContext
import app.config.GameConfig
import view.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.DelayScript
import rs.lib.mp.script.Script
import kotlin.random.Random

class IdleActor(private val spineActor: Actor): ActorScript(spineActor) {

    /**
     * The explicit getPose/setPose are renamed with JvmName because their JVM signatures would
     * otherwise clash with the accessors Kotlin generates for this property.
     */
    var pose: Pose = Pose.STAND

    /**
     * Separate random generator for the idle timer.
     */
    private val idleRandom: Random by lazy { createIdleRandom() }

    /**
     * These times stay 0 until their setters are called.
     */
    private var lastMilkTime: Long = 0
    private var lastGrandmaBenchTime: Long = 0
    private var lastFishingTime: Long = 0

    @JvmName("poseValue")
    fun getPose(): Pose = pose

    @JvmName("changePose")
    fun setPose(value: Pose) {
        pose = value
    }

    /** Time of the last milk drink. */
    fun getLastMilkTime(): Long = lastMilkTime

    fun setMilkTime(time: Long) {
        lastMilkTime = time
    }

    /** Time of the last yawn at grandma's bench. */
    fun getLastGrandmaBenchTime(): Long = lastGrandmaBenchTime

    fun setLastGrandmaBenchTime(time: Long) {
        lastGrandmaBenchTime = time
    }

    /** Time of the last fishing. */
    fun getFishingTime(): Long = lastFishingTime

    fun setFishingTime(time: Long) {
        lastFishingTime = time
    }

    override fun onStart5() {
        // In unit tests this returns before both the timer and super.onStart5, so no idle loop
        // starts.
        if (GameConfig.isUnitTest) return
        scheduleIdleTimer()
        super.onStart5()
    }

    private val landscapeView: LandscapeView
        get() = this.spineActor.landscapeView

    private fun scheduleIdleTimer() {
        if (isCancelled || !isRunning) return
        // nextLong excludes its upper bound, so the delay is 25000 to 34999 ms; debug builds
        // always wait 1000 ms.
        val delay = if (GameConfig.isDebug) 1000L else idleRandom.nextLong(25000, 35000)
        val script = DelayScript(delay)
        // The delay counts on the landscape context's ticker rather than on its own clock.
        script.setTicker(landscapeView.getContext().ticker)
        // Finishing the delay calls idleTimerListener, which leads to triggerIdleScript.
        runScript(script, idleTimerListener)
    }

    private val idleTimerListener = object: Script.FinishListener {
        override fun onFinish(s: Script) {
            onIdleTimerFired(this@IdleActor)
        }
    }

    private fun triggerIdleScript() {
        if (isCancelled || !isRunning) return

        playRandomPose()
    }

    /**
     * Scripts run here also restart the idle timer when they finish.
     */
    fun runBehavior(script: Script) {
        runScript(script, scriptDoneListener)
    }

    fun playRandomPose() {
        runScriptWhenReady(CatRoadScript(spineActor))
    }

    /**
     * whenReady defers the run until the actor is ready; the ready actor passed in is not used.
     */
    private fun runScriptWhenReady(c: Script) {
        spineActor.whenReady { runScriptThenCallback(this, c, it) }
    }

    private val scriptDoneListener = object: Script.FinishListener {
        override fun onFinish(s: Script) {
            onScriptFinished(this@IdleActor)
        }
    }

    fun scheduleRandomPose() {
        // Runs a ProxyMotionBehavior once the actor is ready; its finish restarts the idle timer
        // like any other script here.
        spineActor.whenReady { runAfterDelay(this, it) }
    }

    companion object {

        /**
         * Seeding from AppContext.seed makes the idle delays follow the same sequence for the same
         * seed.
         */
        private fun createIdleRandom(): Random = Random(AppContext.seed)

        private fun runScriptThenCallback(m: IdleActor, c: Script, unused: Actor) {
            m.runScript(c, m.scriptDoneListener)
        }

        private fun runAfterDelay(m: IdleActor, unused: Actor) {
            m.runScript(ProxyMotionBehavior(m.spineActor), m.scriptDoneListener)
        }

        fun onIdleTimerFired(m: IdleActor) {
            m.triggerIdleScript()
        }

        fun onScriptFinished(m: IdleActor) {
            m.scheduleIdleTimer()
        }
    }
}

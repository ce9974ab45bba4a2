/*
 * Moves a train actor along the landscape, with its vans laid end to end in one container. Each
 * tick does one of two things: while running (state 0) it steers speed toward targetVx and moves,
 * or at rest it counts down the stop, wait and hold timers that decide when it departs again.
 * Taps, a target x and those timers switch between running, resting (states 1 and 3) and a
 * post-stop pause (state 4). Changes to isStopped are broadcast through events.
 */
package app.village.train

import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PointerEvent
import app.core.AppContext
import app.math.Constants
import vehicle.VehicleActor
import view.LandscapeView
import kotlin.math.abs
import kotlin.math.max

open class Train(landscapeView: LandscapeView, val type: String) : VehicleActor(landscapeView, Container()) {

    private var stopRequested = false
    private var lastWheelSoundTime = 0L
    var isStopped = false
        /**
         * The event fires only on an actual change, but every assignment of true restarts
         * hornTimer from tapWaitMs, so repeated holdFor calls extend the hold.
         */
        private set(value) {
            if (field != value) {
                field = value
                events.dispatch(value)
            }
            if (value) {
                hornTimer = tapWaitMs
            }
        }
    var locomotive: Locomotive? = null
        private set
    private var trainLength: Float = 0.0f
    val events: EventDispatcher = EventDispatcher()
    private var targetX = Float.NaN

    /**
     * These timers are in milliseconds and count down only on ticks outside state 0; -1 marks a
     * timer as inactive.
     */
    private var waitTimer = -1L
    private var stopTimer = -1L
    private var hornTimer = -1L
    private var longWaitMs = 60000L
    private var stopWaitMs = 3000L
    private var shortWaitMs = 2000L
    private var tapWaitMs = 4000L

    private val vans = ArrayList<Van>()

    init {
        // initialAx keeps this base rate so that start() can restore it after doTap raises ax for
        // braking.
        ax = 0.0001f * landscapeVectorScale
        initialAx = ax
        setInteractive(true)
        flipX = true
        trackMargin = 1500 * landscapeVectorScale
    }

    /**
     * Runs once stopTimer expires after a target stop: it holds for 4000 ms and schedules a
     * departure after shortWaitMs. State 4 is not 0, so the state setter keeps the new waitTimer.
     */
    private fun onStopComplete() {
        stopTimer = -1L
        holdFor(4000L)
        waitTimer = shortWaitMs
        state = 4
    }

    private fun playWheelKnock() {
        val sound = (landscapeView.landscapeContext.soundManager ?: error("Required value was null."))
        // direction 1: the train extends to the right of x, direction 2: to the left
        val leftX: Float = if (direction == 1) {
            x
        } else {
            x - trainLength
        }
        val rightX: Float = if (direction == 2) {
            x
        } else {
            x + trainLength
        }
        val W = landscapeView.viewWidth
        val Wf = W.toFloat()
        // The pan is 2·x/W − 1 of the near end when the whole train is right of the view or ends
        // left of its middle, and 0 otherwise. With W = 1000, leftX = 1500 gives 2 and rightX =
        // 200 gives −0.6.
        val lDelta = if (leftX > Wf) {
            val r = leftX / Wf
            2 * r - 1
        } else if (rightX < W / 2) {
            val r = rightX / Wf
            2 * r - 1
        } else 0f
        val maxV: Float = 0.05f * landscapeView.pixelRatio
        // Loudness grows with speed up to maxV, then is faded by position as the near end moves up
        // to soundRange/2 past either view edge.
        var volume = 0.5f * Constants.map(vx, 0.0f, maxV, 0.0f, 1.0f)
        volume = Constants.map(rightX, 0f - soundRange / 2, 0f, 0f, volume)
        volume = Constants.map(leftX, Wf, W + soundRange / 2, volume, 0f)
        sound.play("train/wheel_knock.mp3", volume, lDelta)
    }

    private fun updateWheelSound() {
        val currTime = AppContext.now()
        // The first call only records the time, so the first knock comes more than 2000 ms after
        // motion starts; the timestamp advances even when no knock plays.
        if (lastWheelSoundTime == 0L) {
            lastWheelSoundTime = currTime
        }
        if (currTime <= lastWheelSoundTime + 2000) return
        if (vx > 0f) playWheelKnock()
        lastWheelSoundTime = currTime
    }

    private fun moveForward(deltaTime: Long) {
        val dx = vx * deltaTime * directionSign
        x += dx
    }

    private fun accelerate(deltaTime: Long) {
        var a = ax
        if (!targetX.isNaN()) {
            // dS is the distance still ahead along the travel direction. When the braking distance
            // at ax, vx²/(2·ax), exceeds dS, the deceleration becomes exactly vx²/(2·dS) and the
            // speed aims at a crawl of landscapeVectorScale/100.
            val dS = (targetX - x) * directionSign
            if (dS > 0f) {
                if (dS < vx * vx / ax / 2) {
                    a = vx * vx / dS / 2
                    targetVx = landscapeVectorScale * 10 / 1000L

                    if (!isStopped) holdFor(500L)
                }
            } else {
                // target reached or passed
                x = targetX
                vx = 0f
                targetVx = 0f
                targetX = Float.NaN
                // State 3 with stopTimer armed leads, through tick, to onStopComplete and later a
                // restart.
                state = 3
                stopTimer = stopWaitMs
            }
        }
        // a is negated when slowing down. A step is kept only if it does not cross targetVx.
        // Example, slowing to 0 with a = −0.001 and deltaTime = 16: vx = 0.5 becomes 0.484, but vx
        // = 0.01 would become −0.006, so it snaps to 0.
        if (!targetVx.isNaN() && vx != targetVx) {
            if (vx < targetVx) {
                /* no-op */
            } else {
                a = -a
            }
            val dV = deltaTime * a
            if ((a > 0f) == (targetVx - (vx + dV) > 0f))
                vx += dV
            else {
                vx = targetVx
                if (targetVx == 0f) {
                    state = 1
                    // Only a tap-requested stop arms the long wait before restarting.
                    if (stopRequested) {
                        stopRequested = false
                        waitTimer = longWaitMs
                    }
                }
            }
        }
    }

    override var state: Int
        get() = super.state
        set(value) {
            super.state = value
            // Returning to running cancels any pending stop or wait timer and any outstanding tap
            // stop request.
            if (value == 0) {
                waitTimer = -1L
                stopTimer = -1L
                stopRequested = false
            }
        }

    fun attachLocomotive(locomotive: Locomotive) {
        this.locomotive = locomotive
        addVan(locomotive)
    }

    /**
     * Each van starts where the lengths of the earlier vans end, so trainLength is always the sum
     * of all van lengths.
     */
    fun addVan(newVan: Van) {
        var cursorX = 0f
        for (van in vans) {
            cursorX += van.vanLength
        }
        newVan.x = cursorX
        newVan.prepare()
        container.addChild(newVan)
        vans.add(newVan)
        trainLength = cursorX + newVan.vanLength
    }

    // states 3 and 1 are set when the train has come to rest
    fun isWaiting(): Boolean {
        return state == 3 || state == 1
    }

    /**
     * tapWaitMs must be set before isStopped, because the setter copies it into hornTimer; that
     * timer clears isStopped once it runs out on non-running ticks.
     */
    fun holdFor(ms: Long) {
        tapWaitMs = ms
        isStopped = true
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    fun setStopWaitMs(value: Long) {
        stopWaitMs = value
    }

    fun setShortWaitMs(value: Long) {
        shortWaitMs = value
    }

    override fun doMotion(e: PointerEvent) {
        super.doMotion(e)
        for (van in vans) {
            if (van.globalHitTest(e.globalX, e.globalY)) {
                van.motion(e)
            }
        }
    }

    override fun doTap(e: PointerEvent) {
        super.doTap(e)
        stopRequested = false
        // A train whose speed target is 0 is started and held for 4000 ms. A moving train instead
        // gets a braking rate that stops it within about 50·landscapeVectorScale. With scale 1 and
        // vx = 0.2, ax = 0.04/100 = 0.0004, and 0.2²/(2·0.0004) = 50.
        if (targetVx == 0f) {
            start()
            holdFor(4000L)
        } else {
            this.ax = max(0.0001f * landscapeVectorScale, vx * vx / (50 * landscapeVectorScale) / 2)
            targetVx = 0f
            // This flag makes accelerate arm waitTimer with longWaitMs once vx reaches 0.
            stopRequested = true
            if (abs(vx / landscapeVectorScale) > 0.12) {
                holdFor(500L)
            }
        }
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            for (van in vans) {
                van.updateDirection()
            }
        }

    override fun start() {
        super.start()
        // This restores the base rate in case doTap raised it for braking.
        ax = super.initialAx
        targetVx = targetSpeed
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        // Running ticks return early, so the hold countdown below runs only outside state 0. Of
        // the rest timers, stopTimer takes priority over waitTimer.
        if (state == 0) {
            accelerate(deltaTime)
            if (vx == 0f) return

            moveForward(deltaTime)
            // The train exits once its whole length has passed leftBound (direction 1) or
            // rightBound (direction 2).
            if (direction == 1 && x + trainLength < leftBound ||
                direction == 2 && x - trainLength > rightBound
            ) {
                exited()
            }
            updateWheelSound()
            return
        } else {
            if (stopTimer != -1L) {
                stopTimer -= deltaTime
                if (stopTimer < 0L) {
                    stopTimer = -1L
                    onStopComplete()
                }
            } else if (waitTimer != -1L) {
                waitTimer -= deltaTime
                if (waitTimer < 0L) {
                    waitTimer = -1L
                    start()
                }
            }
        }
        if (hornTimer != -1L) {
            hornTimer -= deltaTime
            if (hornTimer < 0L) {
                hornTimer = -1L
                isStopped = false
            }
        }
    }

    override fun onHidden() {
    }
}

/*
 * Runs a scene in which the actor walks to a bench seat, sits, and then plays bench clips until
 * rain arrives or 120 seconds have passed. After that it gets up and leaves. onEnter queues the
 * walk, the sit and a first feed clip, then subscribes to "rain". onIdle queues one randomly
 * picked bench clip each time it runs. The bench tasks play entries of benchAnims on track 0. The
 * rain flag, the elapsed time and feedPending are state that the callbacks and the inner tasks
 * share.
 */
package app.character

import animal.task.AnimalTask
import animal.task.AnimateBehavior
import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.MoveAction
import animal.task.MoveAction.MoveMode
import animal.task.PauseBehavior
import rs.lib.mp.gl.actor.Actor
import app.event.EventBus
import app.event.EventBus.GameEvent
import app.landscape.VillageActor.ClearAction
import rs.lib.mp.geom.Point2D
import app.mood.Mood
import app.util.WeightedRandom

class BenchChickenScene private constructor(controller: ActorController, actor: Actor, private val mood: Mood, mask: Int = 0) : BaseScene("grandpa_bench_chicken_feed", controller, actor, mask), EventBus.Listener {
    /**
     * Set only by a rain event. From then on onIdle takes the leave path instead of queuing
     * another bench clip.
     */
    private var rainTriggered = false
    private var feedPending = true
    /**
     * Index 0 is the sit clip, which SitBehavior and GetUpBehavior share. ActionBehavior plays the
     * entry at its index, and only index 3 plays the feeding sound.
     */
    private val benchAnims = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
    /**
     * Computed once at construction, so later changes to scale do not reach it. For example, scale
     * 2 plays every bench clip at half speed.
     */
    private var feedSpeed = 1f / scale
    /**
     * Weights 1, 1 and 2 for clip indices 1, 2 and 3, so the feed clip carries half of the total
     * weight.
     */
    private val actionPicker = WeightedRandom(arrayOf(Pair(1f, 1), Pair(1f, 2), Pair(2f, 3)))

    init {
        gravityEnabled = false
        children.add(rootScene.createBackdrop())
    }

    /**
     * Facing left, the sit clip uses "rotation/0". Facing right, it has no rotation clip.
     */
    override fun getRotationAnim(walkAnim: String, facingLeft: Boolean): String? {
        return if (walkAnim == benchAnims[0]) {
            if (facingLeft) "rotation/0" else null
        } else super.getRotationAnim(walkAnim, facingLeft)
    }

    fun onRainEvent(event: GameEvent) {
        if (event.getType() == "rain") {
            rainTriggered = true
            addCmd(AnimateBehavior("run"))
        }
    }

    /**
     * When the sit clip follows itself, the blend lasts 0.1 s instead of the base duration.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return if (cur == next && cur == benchAnims[0]) 0.1f else super.getMixDuration(cur, next)
    }

    override fun onFinish() {
        super.onFinish()
        eventBus.unsubscribe(this)
    }

    /**
     * While it is dry and no more than 120 s have passed, each idle adds one bench clip. Otherwise
     * it queues get-up, loop, pause, clear and hop in that order.
     */
    override fun onIdle() {
        if (!rainTriggered && elapsedTime <= 120f) {
            addCmd(ActionBehavior(actionPicker.pick()))
        } else {
            addCmd(GetUpBehavior())
            addCmd(LoopBehavior(2))
            addCmd(PauseBehavior())
            addCmd(ClearAction())
            addCmd(DuckHopAction())
        }
    }

    override fun onEnter() {
        removeCmd()
        if (mood.isHappy && !isPauseRequested) addCmd(PauseAction())
        // Moves to the actor's seat, its seat offset from the bench and 65 deeper, before sitting.
        val screenPoint = Point2D(rootScene.benchController.getSeatOffset(spineActor), 65f)
        val move = MoveAction(34, MoveMode.MOVE_OFFSET)
        move.setOffset(screenPoint)
        addCmd(move)
        addCmd(SitBehavior())
        // The first clip after sitting is always the feed clip, index 3.
        addCmd(ActionBehavior(3))
        super.onEnter()
        // Subscribes only after the base enter has run; onFinish removes the subscription.
        eventBus.subscribe("rain", this)
    }

    /**
     * Casts every incoming event to GameEvent; only "rain" is subscribed.
     */
    override fun onEvent(e: Any?) = onRainEvent(e as GameEvent)

    override fun getTrackSpeedScale(trackIndex: Int, name: String): Float {
        return if (name in benchAnims) feedSpeed else super.getTrackSpeedScale(trackIndex, name)
    }

    inner class SitBehavior : AnimalTask() {
        private val label = "sit"

        override val name get() = label

        override fun start() {
            playOnTrack(0, benchAnims[0], false)
        }

        override fun update(elapsed: Float) {
            updateTrack(0, elapsed)
            advanceTime(elapsed)
        }
    }

    inner class GetUpBehavior : AnimalTask() {
        private val label = "getup"

        override val name get() = label

        override fun start() {
            // Reuses the sit clip. The extra arguments to playOnTrack are its only difference from
            // SitBehavior.
            playOnTrack(0, benchAnims[0], false, false, true)
        }

        override fun update(elapsed: Float) {
            updateTrack(0, elapsed)
            advanceTime(elapsed)
        }
    }

    inner class ActionBehavior(private val index: Int) : AnimalTask() {
        private val label = "action($index)"

        override val name get() = label

        override fun start() {
            // Re-arms the sound so that each run of the feed clip can play it once.
            feedPending = true
            playOnTrack(0, benchAnims[index], false)
        }

        override fun update(elapsed: Float) {
            val track = tracks[0]
            // Play the feeding sound once, halfway through the feed animation
            if (index == 3 && feedPending && track != null && track.trackTime / track.trackDuration > 0.5f) {
                rootScene.sounds.playSound(34)
                feedPending = false
            }
            updateTrack(0, elapsed)
            advanceTime(elapsed)
        }
    }

    companion object
}

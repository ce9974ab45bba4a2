package grandma

import actor.bench.InteractionBehavior
import animal.task.AnimalTask
import animal.task.DuckHopAction
import animal.task.MoveAction
import animal.task.PauseBehavior
import app.cat.behavior.IdleYawnBehavior
import app.character.ActorController
import app.character.BaseScene
import app.character.GrandpaArtist
import app.character.GrandpaBench
import app.event.EventBus
import app.event.EventBus.GameEvent
import app.landscape.HumanType
import app.landscape.VillageActor
import app.village.script.AFirstScript
import app.village.script.BFirstScript
import app.village.script.PairScript
import interaction.InteractionScript
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor

/**
 * Grandma on the bench at node 34. She walks out to it (or, with start flag 1, is already there),
 * sits down and idles. While grandpa sits on the bench she now and then asks him for a scene
 * together ("interaction_request"); when he answers yes, a pair script (AFirstScript or
 * BFirstScript) drives both. She answers the requests of the artist (MonaLisaScript), the cat
 * (CatPetScript) and the dog visiting her (HumanScript) while she sits free; while she sits the
 * persistent "grandma_bench" event is on. Pair scripts play her
 * bench clips with [PlayAnim]. After [SIT_TIME] seconds she gets up and goes home.
 */
class GrandmaBench(controller: ActorController, actor: Actor, flags: Int = 0) :
    BaseScene("grandma_bench", controller, actor, flags), InteractionScript, EventBus.Listener {

    /**
     * Order matters: PlayAnim codes index this array (0 sit, 1 idle, 2 idle_knit), and Sit and
     * GetUp both play index 0. Any name listed here also gets the fixed speed in
     * getTrackSpeedScale.
     */
    private val animations = arrayOf(
        "bench/sit",
        "bench/idle",
        "bench/idle_knit",
        "bench/wake_start",
        "bench/wake_poke",
        "bench/wake_shake",
        "bench/wake_finish",
        "bench/monalisa_start",
        "bench/monalisa_pose",
        "bench/monalisa_finish",
        "bench/knit_start",
        "bench/knit",
        "bench/knit_finish",
        "bench/pet_dog"
    )

    /**
     * Set only when the sit clip has ended, and cleared when GetUp starts.
     */
    private var sitting = false
    /**
     * Never cleared once set, so isReady stays false for the rest of the scene.
     */
    private var leaving = false
    /**
     * True only while her own request is being dispatched; see onIdle.
     */
    private var asked = false
    /**
     * Time of her last request to grandpa, or of the end of her last pair script.
     */
    private var lastRequestTime = 0f

    init {
        this.gravityEnabled = false
        walkSpeed = 0.65f
    }

    /** Free for a scene together: sitting, and no pair script drives her. */
    override fun isReady(): Boolean = sitting && !leaving && aiFunc == null

    /** Her part in a pair script is over (EndAction, or the script ended): she is free again. */
    override fun onAIExtracted() {
        // Drops the pair script that onEvent set.
        controller = null
        // The next request waits its gap from here, so grandpa can end his part first.
        lastRequestTime = elapsedTime
    }

    override fun doStart() {
        direction = 1
        // The seat: x is her offset from getSeatOffset, y is fixed at 65.
        val seat = Point2D(rootScene.benchController.getSeatOffset(actor), 65f)
        // Start flag 1: she is placed on the seat at once instead of walking out from home.
        if (hasFlag(1)) {
            moveToNodeWithOffset(34, seat)
        } else {
            leaveHome()
            val walk = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET_EXACT)
            walk.setOffset(seat)
            addCmd(walk)
        }
        addCmd(Sit())
        // Subscribed only after the walk and Sit are queued. Until Sit ends, isReady is false, so
        // she answers requests with 0.
        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)
        super.doStart()
    }

    override fun onFinish() {
        eventBus.unsubscribe(this)
        // Cancelled here too, so the bench event does not outlive the scene if it ends before
        // GetUp.
        eventBus.cancel("grandma_bench")
        super.onFinish()
    }

    override fun onIdle() {
        if (!sitting) return
        // Leaving: she gets up, walks to node 2, pauses, clears and hops. The return stops an idle
        // clip being queued after it.
        if (elapsedTime > SIT_TIME) {
            leaving = true
            addCmd(GetUp())
            addCmd(MoveAction(2, MoveAction.MoveMode.MOVE))
            addCmd(PauseBehavior())
            addCmd(VillageActor.ClearAction())
            addCmd(DuckHopAction())
            return
        }
        // Every 20 s or so she asks grandpa, when he sits on the bench too.
        if (eventBus.isActive("grandpa_bench") && elapsedTime - lastRequestTime > REQUEST_GAP) {
            // Stamped before dispatching, so an unanswered request still waits REQUEST_GAP before
            // the next one.
            lastRequestTime = elapsedTime
            // A yes from grandpa counts only if it arrives while this dispatch runs; asked is
            // false again right after.
            asked = true
            eventBus.dispatch(GameEvent("interaction_request", this, 1))
            asked = false
            // If a yes set a pair script, she plays no idle clip this time.
            if (aiFunc != null) return
        }
        // The knitting idle one time in three, the plain idle otherwise.
        addCmd(PlayAnim(if (random.nextInt(3) == 0) 2 else 1))
    }

    override fun onEvent(event: Any?) {
        val e = event as GameEvent
        val sender = e.sender
        when (e.getType()) {
            "interaction_request" -> {
                // She answers the artist, the cat's IdleYawnBehavior, and an InteractionBehavior
                // whose human is GRANDMA.
                val forMe = sender is GrandpaArtist || sender is IdleYawnBehavior ||
                        (sender is InteractionBehavior && sender.getHuman() == HumanType.GRANDMA)
                // Her own request to grandpa reaches her too, and she must not answer it.
                if (sender != this && forMe) {
                    // Every such request gets an answer: 1 when she is ready, 0 otherwise.
                    eventBus.dispatch(GameEvent("interaction_response", this, if (isReady()) 1 else 0))
                }
            }
            "interaction_response" -> {
                // Grandpa's answer to her own request: yes starts a scene of the two on the bench.
                if (asked && sender is GrandpaBench && e.getValue() == 1 && isReady()) {
                    // Either pair script at even odds, both actors starting together.
                    controller = if (random.nextBoolean())
                        AFirstScript(sender, this, PairScript.StartMode.BOTH)
                    else BFirstScript(sender, this, PairScript.StartMode.BOTH)
                }
            }
        }
    }

    override fun getTrackSpeedScale(track: Int, name: String): Float {
        // Bench clips play at 1 / baseScale, so their speed does not change with the actor's scale.
        if (animations.contains(name)) return 1f / baseScale
        return super.getTrackSpeedScale(track, name)
    }

    /** Plays her bench clip [code] and ends when it has played. */
    inner class PlayAnim(private val code: Int) : AnimalTask() {
        override val name get() = "grandmaAction($code)"

        override fun start() {
            // A missing clip ends the task at once, so the queue moves on.
            if (playOnTrack(0, animations[code], false) == null) finish()
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    private inner class Sit : AnimalTask() {
        override val name = "sit"

        override fun start() {
            stopMoving()
            if (playOnTrack(0, animations[0], false) == null) finish()
        }

        override fun update(dt: Float) {
            // The block runs when the sit clip has ended; only then does she count as sitting.
            updateTrack(0, dt) {
                sitting = true
                // Persistent while she sits, so that the cat and the dog that come later see it.
                eventBus.dispatch(GameEvent("grandma_bench", this@GrandmaBench, persistent = true))
            }
        }
    }

    private inner class GetUp : AnimalTask() {
        override val name = "getup"

        override fun start() {
            // Cleared at the start, so she is not ready for requests while she gets up.
            sitting = false
            eventBus.cancel("grandma_bench")
            if (playOnTrack(0, animations[0], false, false, true) == null) finish()
        }

        override fun update(dt: Float) {
            // When the clip ends she faces direction 1.
            updateTrack(0, dt) { direction = 1 }
        }
    }

    companion object {
        /** Seconds she sits before going home. */
        const val SIT_TIME = 240f

        /** Seconds between her requests to grandpa. */
        const val REQUEST_GAP = 20f
    }
}

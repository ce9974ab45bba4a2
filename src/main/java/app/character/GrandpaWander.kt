/*
 * Runs the grandpa's wandering scene along one of two random waypoint routes, mixed with short
 * random mini scene clips. start picks the route and either places him on it or walks him out of
 * home. Each time the queue runs empty, onIdle adds another loop of the route and two to four mini
 * scenes; after 90 seconds it queues the leave sequence instead. Rain interrupts with the same
 * leave steps unless he is already clearing or hopping away. Mini scene clips play slower as
 * tiredness, read from the mood on every tick, goes up.
 */
package app.character

import animal.task.AnimAction
import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.PauseBehavior
import app.landscape.VillageActor.ClearAction
import app.mood.Mood
import app.event.EventBus
import app.event.EventBus.GameEvent
import rs.lib.mp.gl.actor.Actor
import util.NonRepeatingRandom

class GrandpaWander(controller: ActorController, actor: Actor, private val mood: Mood, startFlags: Int = 0) : BaseScene("grandpa_wander", controller, actor, startFlags), EventBus.Listener {
    private lateinit var points: Array<Int>
    /**
     * Used to draw the index of each mini scene in onIdle.
     */
    private val miniSceneRandom = NonRepeatingRandom(2)

    /**
     * Speed scale for mini scene clips, set on every tick from the mood's tiredness.
     */
    private var scaleFactor = 1f

    private val miniSceneAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    init {
        setWalkSpeed(0.65f)
    }

    override fun onCreate() {
        super.onCreate()
        startSpeechCycle()
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        // Mini scenes turn with "rotation/0" when z is set; other clips use the base choice.
        if (miniSceneAnims.contains(walkAnim) && z) return "rotation/0"
        return super.getRotationAnim(walkAnim, z)
    }

    fun onRainEvent(event: GameEvent) {
        if (event.getType() != "rain") return
        // Skipped when the current state is already ClearAction or DuckHopAction, so a grandpa who
        // is already leaving is not restarted.
        if (!listOf(ClearAction::class, DuckHopAction::class).contains(stateClass)) {
            removeCmd()
            addCmd(BaseScene.PreLeaveAction())
            addCmd(LoopBehavior(2))
            addCmd(BaseScene.PostLeaveAction())
            addCmd(PauseBehavior())
            addCmd(ClearAction())
            addCmd(DuckHopAction())
        }
    }


    override fun onFinish() {
        super.onFinish()
        eventBus.unsubscribe(this)
    }



    override fun onIdle() {
        // After 90 seconds of elapsed time, he goes through the leave sequence instead of another
        // round.
        if (this.elapsedTime > 90f) {
            addCmd(LoopBehavior(2))
            addCmd(PauseBehavior())
            addCmd(ClearAction())
            addCmd(DuckHopAction())
        } else {
            addCmd(LoopBehavior(points))

            // The last mini scene (sweat) is only played when it is hot
            if(mood.isHot() && random.nextFloat() > 0.7f){
               addCmd(AnimAction(miniSceneAnims[7]))
            }
            // nextInt(2, 5) has an exclusive upper bound, so 2 to 4 mini scenes are queued.
            var repeat = random.nextInt(2, 5)
            for (i in 0 until repeat) {
                addCmd(AnimAction(miniSceneAnims[miniSceneRandom.next(7)]))
            }
            if(mood.isHot() && random.nextFloat() > 0.7f){
                addCmd(AnimAction(miniSceneAnims[7]))
            }

        }
    }

    override fun start() {
        // The route must be set before onIdle runs, because onIdle loops over it.
        points = if (random.nextBoolean()) arrayOf(8, 9, 34, 2, 3, 18) else arrayOf(1, 23, 0, 5)
        val masked = this.hasMask(1)
        if (masked) {
            // Already on stage: he appears at a random node of the chosen route.
            placeAt(points.random())
        } else {
            leaveHome()
            if (mood.isSleepy() && !isInside()) {
                this.addCmd(BaseScene.PauseAction())
            }
        }
        super.start()
        eventBus.subscribe("rain", this)
    }

    override fun doTick(i: Long) {
        // A tiredness of 0 gives 0.7, 0.5 gives 0.6 and 1 gives 0.5; it is set before
        // super.doTick, so that tick's playback uses it.
        scaleFactor = 0.7f + (0.5f - 0.7f) * mood.getTiredness()
        super.doTick(i)
    }

    override fun onEvent(event: Any?) {
        onRainEvent(event as GameEvent)
    }

    override fun getTrackSpeedScale(index: Int, name: String): Float {
        return if (miniSceneAnims.contains(name)) {
            scaleFactor
        } else {
            super.getTrackSpeedScale(index, name)
        }
    }

    companion object
}

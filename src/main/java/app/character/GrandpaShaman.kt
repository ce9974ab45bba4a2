/*
 * Runs the grandpa's rain dance: he walks to a point partway along one of two waypoint edges,
 * plays a start, idle and dance sequence with a drum actor attached, and stays busy. A drum actor
 * is created hidden in onCreate and attached in start under the same name. After super.start the
 * scene subscribes to rain events; rain during the dance replaces the queue with a joyful finish,
 * adds happiness and leads into the same leave sequence that onIdle queues once the dance ends.
 * onFinish unsubscribes again.
 */
package app.character

import animal.task.AnimAction
import animal.task.DuckHopAction
import animal.task.LoopBehavior
import animal.task.MoveAction
import animal.task.PauseBehavior
import app.landscape.VillageActor.ClearAction
import app.mood.Mood
import app.event.EventBus
import app.event.EventBus.GameEvent
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor

class GrandpaShaman(controller: ActorController, actor: Actor, private val mood: Mood, startFlags: Int = 0) : BaseScene("grandpa_shaman", controller, actor, startFlags), EventBus.Listener {
    private val speedFactor = 1 / baseScale

    override fun getRotationAnim(walkAnim: String, z: Boolean):String?{
        return when {
            // For shaman clips the turn uses "rotation/0" only when z is set; otherwise no
            // rotation clip is used, instead of the base choice.
            shamanAnims.contains(walkAnim) -> if(z) "rotation/0" else null
            else -> super.getRotationAnim(walkAnim, z)
        }
    }

    private val shamanAnims =  arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    /**
     * Rain that comes when track 0 is not playing a shaman clip is ignored, so the reward is only
     * given while he is dancing.
     */
    fun onRainEvent(event: GameEvent) {
        if (event.getType() != "rain") return
        // Only react while the dance is going on
        if(!shamanAnims.contains(trackAnims[0])) return
        // Clears the pending dance commands so the finish and the joy jump play at once.
        removeCmd()
        addCmd(AnimAction(shamanAnims[1]))
        addCmd(AnimAction(shamanAnims[4]))
        addCmd(LoopBehavior(2))
        addCmd(PauseBehavior())
        addCmd(ClearAction())
        addCmd(DuckHopAction())
        // Rain that comes during the dance raises happiness by 0.5.
        mood.addHappiness(0.5f)
    }

    override fun onCreate() {
        super.onCreate()
        // The drum is created hidden; start attaches it by the name "buben" set here.
        val drumActor = Actor(landscape)
        drumActor.visible = false
        drumActor.name = "buben"
        drumActor.setSpineDir("grandpa")
        drumActor.setAtlasName("grandpa")
        drumActor.setSkeletonFiles(arrayOf("buben.skel"))
        drumActor.setDefaultAnimation("animation")
        drumActor.scale = 1f
        // It is added to the scene content only after loading, and only if the root scene has not
        // been disposed by then.
        drumActor.whenLoaded { _ ->
            val scene = rootScene
            if (scene.isDisposed) return@whenLoaded
            scene.content.addChild(drumActor)
        }
    }

    override fun onFinish() {
        super.onFinish()
        eventBus.unsubscribe(this)
    }
    /**
     * Runs when the dance queue is empty: finish clip, then the same leave sequence as in the rain
     * case, but without the joy jump or the happiness gain.
     */
    override fun onIdle() {
        addCmd(AnimAction(shamanAnims[1]))
        addCmd(LoopBehavior(2))
        addCmd(PauseBehavior())
        addCmd(ClearAction())
        addCmd(DuckHopAction())

    }

    override fun start() {

        // Each entry pairs a node (key) with the node it leads to (value); one pair is picked at
        // random.
        val map =
            mapOf(2 to 0, 3 to 1)
        val edge = map.entries.random()
        // The weight lies between 0.4 and 0.6, so the offset is 40 to 60 percent of the vector
        // from the key node to the value node; for example, a weight of 0.5 with nodes 10 units
        // apart gives an offset of length 5.
        val weight = random.nextFloat() * 0.2f + 0.4f
        val edgeWeight = waypoints.getNode(edge.value).position.minus(waypoints.getNode(edge.key).position).times(weight)
        if (hasMask(1)) {
            // Already on stage: move straight to the offset point. Otherwise he leaves home first
            // and, when sleepy outdoors, pauses.
            moveToNodeWithOffset(edge.value, edgeWeight.copy())
        } else {
            leaveHome()
            if (mood.isSleepy() && !isInside()) {
                this.addCmd(BaseScene.PauseAction())
            }
            // For the 3 to 1 edge he walks to node 3 first, so he reaches the offset point along
            // that edge.
            if (edge.value == 1) {
                this.addCmd(
                    MoveAction(
                        3,
                        MoveAction.MoveMode.MOVE
                    )
                )
            }
            val cmd = MoveAction(edge.value, MoveAction.MoveMode.MOVE_OFFSET)
            cmd.setOffset(edgeWeight.copy())
            this.addCmd(cmd)
        }

        // Start, idle, dance, and half the time one more idle.
        this.addCmd(AnimAction(shamanAnims[0]))
        this.addCmd(AnimAction(shamanAnims[2]))
        this.addCmd(AnimAction(shamanAnims[3]))
        if(random.nextBoolean()){
            this.addCmd(AnimAction(shamanAnims[2]))
        }
        // The scene is marked busy before it starts.
        this.setBusy(true)
        attachActor(1, 0, "buben", null, 0.0f, 1f, Point2D(0.0f, -25.0f))
        super.start()
        // The subscription comes after super.start, so onRainEvent only runs for a scene that has
        // started.
        eventBus.subscribe("rain",this)

    }

    override fun onEvent(event: Any?) {
        onRainEvent(event as GameEvent)
    }

    override fun getTrackSpeedScale(index: Int, name: String): Float {
        for (a in shamanAnims) {
            if (a == name) return speedFactor
        }
        return super.getTrackSpeedScale(index, name)
    }

    companion object
}

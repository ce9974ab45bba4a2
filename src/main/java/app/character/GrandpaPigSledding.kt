/*
 * Runs the grandpa's sledding scene, where he slides along a fixed waypoint route while the pig
 * actor from the root scene is shown with its own sled clips. The constructor builds the route,
 * onCreate adds the pig once it has loaded, and start picks a random screen edge, places the actor
 * just past it and queues a loop to the far end of the route. Walk clip speed is scaled by the
 * inverse of the base scale, so the slide keeps its pace at any actor size. A sled attachment is
 * added to the "pig" slot in start and detached from it in onFinish.
 */
package app.character

import animal.task.DuckHopAction
import animal.task.LoopBehavior
import app.math.ColorUtils
import app.mood.Mood
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor

class GrandpaPigSledding(controller: ActorController, actor: Actor, private val mood: Mood, startFlags: Int = 0) : BaseScene("grandpa_pig_sledding", controller, actor, startFlags) {
    /**
     * Inverse of the base scale; for example, a base scale of 0.5 gives a factor of 2, so clips
     * play twice as fast.
     */
    private val speedFactor = 1 / baseScale
    private val walkAnimations = arrayOf("sled/walk")
    private val spineObject get() = rootScene.pigActor.spineObject
    /**
     * The two ends of the route built in init: the first entry is used when entering from the
     * right, the last when entering from the left.
     */
    private val points = arrayOf(24, 22)

    init {
        setWaypoints(rootScene.waypoints.buildRoute(listOf(24, 5, 0, 23, 1, 21, 22)))
    }

    override fun getAnimationSpeed(name: String, pc: Float): Float {
        // The sled walk moves by the walk distance at the speed factor of the clips, whatever the
        // actor's scale.
        if (name == walkAnimations[0]) return walkDistance * speedFactor
        return super.getAnimationSpeed(name, pc)
    }

    /**
     * Always picks the sled walk, whatever the depth or flip, so every move uses the same clip.
     */
    override fun chooseAnim(z: Float, flip: Boolean): String {
        return walkAnimations[0]
    }

    override fun onIdle() {
        val cmd = DuckHopAction()
        addCmd(cmd)
    }


    override fun onCreate() {
        super.onCreate()
        val pig = rootScene.pigActor
        // Runs only after the pig's skeleton has loaded; it is skipped if the root scene was
        // disposed in the meantime.
        pig.whenLoaded { _ ->
            if (rootScene.isDisposed) return@whenLoaded
            rootScene.content.addChild(pig)
            spineObject.isPlaying = true
            val trackIndex = 0
            for (tries in 0..2) {
                spineObject.setAnimation(trackIndex, "sled/idle", false, tries > 0)
            }
            // The wave is queued after the idle, and a looping idle after that, so the pig keeps
            // idling once it has waved.
            spineObject.setAnimation(trackIndex, "sled/wave", false, true)
            spineObject.setAnimation(trackIndex, "sled/idle", true, true)
        }
    }

    override fun getTrackSpeedScale(index: Int, name: String): Float {
        if (walkAnimations.contains(name)) return speedFactor
        return super.getTrackSpeedScale(index, name)
    }


    override fun start() {
        activate()
        // 0 enters from the left edge and 1 from the right; nextInt(2) gives only these two
        // values.
        val r: Int = random.nextInt(2)
        when (r) {
            0 -> {
                val p0 = Point2D(0f, 0f)
                // Snap onto the path repeatedly while moving to the left scene edge
                for (i in 0..4) {
                    val pos = Point2D(spineActor.worldX, spineActor.worldZ)
                    val pz = waypoints.snap(pos)
                    spineActor.worldZ = pz.data[1]
                    spineActor.screenX = container.globalToLocal(p0).data[0]
                }
                // Pushes the actor 35 units past the left edge so he slides in from off screen.
                spineActor.worldX -= 35f
                direction = 2
                // Heads for the last route node, with an offset of 100 along x.
                this.addCmd(LoopBehavior(points.last(), Point2D(100, 0), true))
            }
            1 -> {
                val p0 = Point2D(landscape.context.stage.width, 0f)
                // Snap onto the path repeatedly while moving to the right scene edge
                for (i in 0..4) {
                    val pos = Point2D(spineActor.worldX, spineActor.worldZ)
                    val pz = waypoints.snap(pos)
                    spineActor.worldZ = pz.data[1]
                    spineActor.screenX = container.globalToLocal(p0).data[0]
                }
                // Mirror of the left case: 35 units past the right edge, heading for the first
                // route node with an offset of -100.
                spineActor.worldX += 35f
                direction = 1
                this.addCmd(LoopBehavior(points.first(), Point2D(-100, 0), true))
            }
            else -> throw Exception("Unknown start type: $r")
        }
        // Adds the sled as "sled" in the "pig" slot, shifted -5 on one axis; onFinish removes it
        // by the same pair of names.
        addAttachment(
            "sled",
            "sled",
            1f,
            1f,
            0f,
            0f,
            0f,
            (-5).toFloat(),
            0f,
            0f,
            false,
            "pig"
        )
        spine.setSlotColorTransform("wite", ColorUtils.colorTransform(1f))
        // Culling is turned off, so the actor is still drawn while he is past the screen edge.
        spine.setUseCulling(false)
        super.start()
    }

    override fun onFinish() {
        super.onFinish()
        this.detachFromSlot("pig", "sled")
    }

    companion object
}

package app.landscape

import app.core.PlayerState
import app.event.EventBus
import app.village.walk.VillageMap
import g7.Waypoints
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineObject
import seats.SeatOffsets
import sound.SoundEvent
import view.LandscapeView

/**
 * The life of the village: the layer that holds its actors (grandpa, grandma, the dog, the cat,
 * the cow, the horse, the pig, the tree and the snowman), the path graph, the walk levels, the
 * event bus and the sounds. Every VillageActor reaches it as `rootScene`.
 */
class LifePart(val landscape: VillageLandscape) {

    /**
     * Read through the landscape on each access, so it follows the landscape's current view.
     */
    val view: LandscapeView
        get() = landscape.view

    /** The display layer of the village's actors. */
    @get:JvmName("containerRef")
    val container: Container = Container()

    /**
     * The same layer as container and content.
     */
    fun getContainer(): Container = container

    val content: Container
        get() = container

    /** The one event bus of the village. */
    val events: EventBus = EventBus()

    /** The path graph, read from its data file. */
    val waypoints: Waypoints = Waypoints.load()

    /** The node ids of the road, left to right. */
    val road: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)

    /** The node ids of grandpa's ski run. */
    fun getRouteNodeIds(): List<Int> = listOf(24, 5, 1, 21, 22)

    /** Off-screen exit nodes behind (far) and in front (near), left one first. */
    fun getFarLanes(): List<Int> = listOf(32, 35)

    fun getNearLanes(): List<Int> = listOf(24, 22)

    val sounds: Sounds = Sounds()

    private val traffic: Traffic = Traffic()

    fun getTraffic(): Traffic = traffic

    private val milkTray: MilkTray
    private val drinkState: DrinkState = DrinkState()

    fun getMilkTray(): MilkTray = milkTray

    fun getDrinkState(): DrinkState = drinkState

    /** The layer of the tree; the cat rides the tree's "cat" slot in it. */
    private val treeLayer: TreeLayer = TreeLayer()

    fun getTreeLayer(): TreeLayer = treeLayer

    val grandpaActor: Actor
    val grandmaActor: Actor
    val dogActor: Actor
    val catActor: Actor
    val cowActor: Actor
    val horseActor: Actor
    val pigActor: Actor
    val treeActor: Actor
    val snowmanActor: Actor

    /** The well's rope and bucket, which grandpa's well scene keeps in step with him. */
    val wellActor: Actor

    fun getTree(): Actor = treeActor

    fun getTreeSpineObject(): SpineObject? = treeActor.spineObject

    /** The snowman's skeleton; it is put in the snowman actor by the new-year shot. */
    val snowmanSpine: SpineObject?
        get() = snowmanActor.spineObject

    /** The seats of the bench at node 34. */
    val benchController: BenchController = BenchController()

    /** Runs grandpa's top script (his ActorController, once a track or scene starts it). */
    private val scriptRunner: ScriptRunner = ScriptRunner()

    fun getScriptRunner(): ScriptRunner = scriptRunner

    /** The walk levels of the village. */
    val villageMap: VillageMap

    var isDisposed: Boolean = false
        private set

    init {
        grandpaActor = createActor("grandpa", "idle")
        grandmaActor = createActor("grandma", "idle")
        // The dog's start poses and node offsets are made for this scale (BenchEntrance and
        // DogActor check it).
        dogActor = createActor("dog", "idle/lie_default").also { it.setScale(0.09375f) }
        catActor = createActor("cat", "sit/default")
        cowActor = createActor("cow", "pasture/default")
        horseActor = createActor("horse", "pasture/default")
        pigActor = createActor("pig", "sled/idle")
        treeActor = createActor("tree", "idle", treeLayer)
        snowmanActor = createActor("snowman", "idle")
        wellActor = createActor("well_spn", "idle")
        milkTray = MilkTray(drinkState)
        // VillageMap gets this part while init is still running, so everything it reads from it
        // must be set above this line.
        villageMap = VillageMap(this)
        // The walk ranges of the levels come from the view's projection.
        villageMap.setupViews(view)
        // Added after the actors that go straight into container, so at this point the tree layer
        // is its last child.
        container.addChild(treeLayer)

        // Grandpa and grandma start inside the house, at its door.
        grandpaActor.setWorldPositionXZ(waypoints.getNode(HOME_NODE).position)
        grandmaActor.setWorldPositionXZ(waypoints.getNode(HOME_NODE).position)

        // The tree and the snowman are scenery: they stand in place from the start. The snowman's
        // skeleton is put in it only by the new-year shot, so until then nothing of it is drawn.
        treeActor.setWorldPositionXZ(waypoints.getNode(TREE_NODE).position)
        treeActor.visible = true
        snowmanActor.removeChild(snowmanActor.spineObject)
        snowmanActor.setWorldPositionXZ(waypoints.getNode(SNOWMAN_NODE).position)
        snowmanActor.visible = true
        wellActor.setWorldPositionXZ(waypoints.getNode(WELL_NODE).position)
        wellActor.visible = true
    }

    private fun createActor(name: String, defaultAnimation: String, parent: Container = container): Actor {
        val actor = Actor(view)
        // Every actor starts hidden. The tree, the snowman and the well are shown in init; the
        // rest are left to the code that uses them.
        actor.visible = false
        actor.name = name
        actor.setAtlasName(name)
        actor.setSkeletonFiles(arrayOf("$name.skel"))
        actor.setDefaultAnimation(defaultAnimation)
        // Scale 1 for all actors here; the dog's scale is set after this returns.
        actor.setScale(1f)
        parent.addChild(actor)
        // Nothing is done when loading ends.
        actor.load { _ -> }
        return actor
    }

    /**
     * The x on the screen just past the view's edge: 1 the left edge, 2 the right edge.
     */
    fun getEdgeScreenX(edgeIndex: Int): Float {
        // Any index other than 1 gives the right edge, at the view's width.
        return if (edgeIndex == 1) 0f else view.viewWidth.toFloat()
    }

    /**
     * The next crossing of the road ahead of pos in direction dir (1 left, 2 right) within
     * maxDist, or -1 when there is none.
     */
    fun findCrossing(pos: Point2D, dir: Int, maxDist: Float): Int {
        var best = -1
        var bestD = Float.MAX_VALUE
        for (node in waypoints.nodes) {
            if (!node.hasTag("crossing")) continue
            val dx = node.position.x - pos.x
            // ahead is the distance in the facing direction. From x 100 facing left (1), a
            // crossing at x 70 is 30 ahead, and one at 130 is -30 and skipped.
            val ahead = if (dir == PlayerState.LEFT) -dx else dx
            if (ahead < 0f || ahead > maxDist) continue
            // Strictly less, so between equally near crossings the first in the node list wins.
            if (ahead < bestD) {
                bestD = ahead
                best = node.id
            }
        }
        return best
    }

    /** A backdrop for a scene: an empty display layer in the village's layer. */
    fun createBackdrop(): Container {
        val backdrop = Container()
        backdrop.name = "backdrop"
        container.addChild(backdrop)
        return backdrop
    }

    /** The sounds of the village, made from the view's sound manager. */
    inner class Sounds {
        /**
         * A new sound event on every call, so playSound makes one per play.
         */
        fun create(path: String): SoundEvent = view.context.soundManager.create(path)

        fun playSound(name: String) {
            create(name).play()
        }

        fun playSound(id: Int) {
            // Id 5 plays "village/5".
            playSound("village/$id")
        }
    }

    /** The street in front of the village: its road lies at the depth of the road nodes. */
    inner class Traffic {
        /**
         * A new Road on each call; its z is worked out on every getZ.
         */
        fun getRoad(): Road = Road()
    }

    inner class Road {
        /**
         * The mean depth of the seven road nodes: depths 10, 10, 12, 12, 12, 14 and 14 give 12.
         */
        fun getZ(): Float = road.map { waypoints.getNode(it).position.y }.average().toFloat()
    }

    /** The bench at node 34: where each human sits on it. */
    inner class BenchController {
        /**
         * Actors other than grandpa and grandma sit at offset 0.
         */
        fun getSeatOffset(actor: Actor): Float {
            val human = when (actor) {
                grandpaActor -> HumanType.GRANDPA
                grandmaActor -> HumanType.GRANDMA
                else -> return 0f
            }
            // getValue throws if SeatOffsets has no entry for the human.
            return SeatOffsets.getOffsets().getValue(human).toFloat()
        }
    }

    /** Grandpa's top script, as his actor runs it. */
    inner class ScriptRunner {
        fun getScript(): Script? = grandpaActor.script
    }

    companion object {
        /** Where the tree stands. */
        const val TREE_NODE = 8

        /** The door of the house. */
        const val HOME_NODE = 2

        /** Where the snowman stands. */
        const val SNOWMAN_NODE = 23

        /** The well, where grandpa draws water. */
        const val WELL_NODE = 33
    }

    /** The display layer of the tree, with its scale. */
    class TreeLayer : Container() {
        /**
         * Only stored here; this class does not apply it to its children.
         */
        var scale: Float = 1f

        init {
            name = "tree_layer"
        }
    }
}

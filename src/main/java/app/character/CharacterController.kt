package app.character

import app.event.EventBus
import rs.lib.mp.geom.Point2D
import rs.lib.mp.gl.actor.Actor

/**
 * Grandpa's game of fetch with the dog. Grandpa stands at lane node 1 with the stick and a
 * sausage; the game itself goes by the `dog_fetch_*` events on the village bus, and the dog
 * (DogActor) reads from here the stick, the sausage and where grandpa stands, and gives the stick
 * back with [setStickActive]. Grandpa hands the stick over on `dog_fetch_start`; the scene ends on
 * `dog_fetch_finish`.
 */
class CharacterController(controller: ActorController, actor: Actor, flags: Int) :
    BaseScene("fetch", controller, actor, flags), EventBus.Listener {

    private var stickActor: Actor? = null
    private var sausage: Actor? = null
    private var stickActive = true

    /** The stick's display actor, once it is loaded. */
    fun getStickActor(): Actor? = stickActor

    /** The sausage grandpa holds out for the dog, once it is loaded. */
    fun getSausage(): Actor? = sausage

    /** Where grandpa stands: his world x and z. */
    fun getWorldPosition(): Point2D = Point2D(actor.worldX, actor.worldZ)

    /** True: the stick is back in grandpa's hand; false: the dog has it. */
    fun setStickActive(active: Boolean) {
        // Kept even while the stick is not loaded. The load callback in onCreate applies it then,
        // so a dog_fetch_start that comes first still hides the stick.
        stickActive = active
        val stick = stickActor ?: return
        if (active) {
            // The hand offset is added to grandpa's x, but its y is used as the stick's y as it
            // is. With grandpa at x 100, the stick goes to x 118, y -60.
            val hand = layout.getStickOffset().coords()
            stick.worldX = actor.worldX + hand[0]
            stick.worldY = hand[1]
            stick.worldZ = actor.worldZ + 1f
            stick.setRotation(0f)
        }
        // Only a returning stick is moved; while the dog has it, it is just hidden here.
        stick.visible = active
    }

    override fun onCreate() {
        loadSkeleton("stick", "idle", 1f) { stick ->
            stickActor = stick
            children.add(stick)
            setStickActive(stickActive)
        }
        loadSkeleton("sausage", "idle", 1f) { food ->
            sausage = food
            children.add(food)
            // Placed once, from where grandpa stands when the sausage loads: at x 100 it lies at x
            // 55. It does not follow him later.
            food.worldX = actor.worldX + layout.getSausageX()
            food.worldY = SAUSAGE_HEIGHT
            food.worldZ = actor.worldZ + 1f
            food.visible = true
        }
    }

    override fun play() {
        placeAt(NODE, Point2D(0f, DEPTH))
        setDirection(1)
        applyDirection()
    }

    override fun subscribeEvents() {
        eventBus.subscribe("dog_fetch_start", this)
        eventBus.subscribe("dog_fetch_finish", this)
    }

    /**
     * Must unsubscribe the same names as subscribeEvents, or the bus keeps calling a finished
     * scene.
     */
    override fun onFinish() {
        eventBus.unsubscribe("dog_fetch_start", this)
        eventBus.unsubscribe("dog_fetch_finish", this)
    }

    /** Grandpa waits for the dog, idling, until the game ends. */
    override fun onIdle() {
        addPlayAnimationCmd(ActorController.IDLE_ANIMATION)
    }

    override fun onEvent(value: Any?) {
        // Values that are not GameEvents give a null type and match no branch.
        when ((value as? EventBus.GameEvent)?.getType()) {
            // Grandpa hands the stick to the dog.
            "dog_fetch_start" -> setStickActive(false)
            "dog_fetch_finish" -> finish()
        }
    }

    /** Where the stick and the sausage go, relative to grandpa and to the dog. */
    class Layout {
        /** The stick in grandpa's hand, from his feet (y up is negative). */
        fun getStickOffset(): Point2D = Point2D(18f, -60f)

        /** The x of the sausage from lane node 1: the dog walks there to eat it. */
        fun getSausageX(): Float = -45f

        /** The stick in the dog's mouth, from the dog's feet. */
        fun getStickHoldOffset(): Point2D = Point2D(30f, -22f)

        /** The stick dropped by the dog, from the dog's feet (on the ground). */
        fun getStickDropOffset(): Point2D = Point2D(32f, 0f)
    }

    companion object {
        /** Grandpa's place: lane node 1, a little behind the dog's line (the dog keeps z + 27). */
        private const val NODE = 1
        private const val DEPTH = 26f
        private const val SAUSAGE_HEIGHT = -40f

        val layout = Layout()
    }
}

/*
 * Runs the cat climbing a tree, riding its shaking and climbing down, or catching a bird when
 * facing right. While idling in the tree, the cat's skeleton is attached to the tree's "cat" slot
 * and the cat actor is hidden. Detaching moves the actor to a position computed from the bone
 * position captured at start. A "tree_shake" event removes the queued idle tasks, so the climb
 * down follows straight away. The catAttached flag makes attaching and detaching idempotent, so
 * repeated idle tasks and the detach in finish are harmless.
 */
package app.cat.behavior

import animal.task.AnimalTask
import animal.task.DuckHopAction
import rs.lib.mp.gl.actor.Actor
import app.event.EventBus
import app.event.EventBus.GameEvent
import app.core.PlayerState
import rs.lib.mp.geom.Point2D
import rs.core.p

class TreeShakeBehavior(actor: Actor) : CatScript(actor), EventBus.EventListener<GameEvent> {

    private lateinit var startBonePos: Point2D
    private var catAttached = false

    init {
        hideOnFinish = false
    }

    private fun getCatPosition(): Point2D {
        // The bone's local position plus this offset is scaled by the tree's scale; for example, a
        // bone at (20,30) becomes (15,39), which is (30,78) at scale 2.
        val animOffset = Point2D(-5f, 9f)
        return spineActor.findBone("character6").getLocalPosition().add(animOffset)
            .multiply(rootScene.getTree().scale)
    }

    private fun getDetachedPosition(): Point2D {
        val worldOffset = Point2D(32f, 134f)
        val treePos = rootScene.getTree().getSlotPosition("cat")
        val pt = startBonePos.copy()
        // The x of the start-bone copy is mirrored by the facing sign before it is subtracted from
        // the tree slot position and the fixed offset is added.
        val facingSign = PlayerState.sign(spineActor.direction)
        val xy = pt.values()
        xy[0] = xy[0] * facingSign
        return treePos.subtract(pt).add(worldOffset)
    }

    private fun applyCatAttached(value: Boolean) {
        if (value == catAttached) {
            return
        }
        catAttached = value
        val so = requireNotNull(rootScene.getTreeSpineObject())
        if (catAttached) {
            val catPos = getCatPosition()
            so.attachSkeletonToSlot(
                "cat", "cat", 0f, -catActor.scale / rootScene.getTreeLayer().scale, 0f, 0f, 0f,
                catPos.values()[0], catPos.values()[1], 0f, true, spine
            )
            catActor.setVisible(false)
        } else {
            // A disposed actor is not moved or shown, but the slot is still cleared so the tree
            // does not keep the cat's skeleton.
            if (!catActor.isDisposed()) {
                catActor.setWorldPositionXY(getDetachedPosition())
                catActor.setVisible(true)
            }
            so.removeSkeletonFromSlot("cat")
        }
    }

    override fun onFinish() {
        applyCatAttached(false)
    }

    override fun registerListeners() {
        eventBus.subscribe("tree_shake", this)
    }

    override fun unregisterListeners() {
        eventBus.unsubscribe(this)
    }

    override fun onSetup() {
    }

    override fun onStart() {
        // The bone position is captured before any animation plays, so the detached position uses
        // the pose the cat had before climbing.
        startBonePos = spineActor.getBonePosition("character6")
        if (direction == PlayerState.LEFT) {
            addCmd(TreeAnimTask("scene/tree/up"))
            val n = random.nextInt(5, 7)
            // The range 0..n is inclusive, so n + 1 idle tasks are queued.
            for (i in 0..n) {
                addCmd(TreeAnimTask("scene/tree/idle"))
            }
            addCmd(TreeAnimTask("scene/tree/down"))
        } else {
            addCmd(TreeAnimTask("scene/tree/up_catch_bird"))
        }
        addCmd(DuckHopAction())
    }

    override fun onEvent(event: GameEvent) {
        if (debugLog) {
            p("===" + catActor.name + ".onEvent(" + event.getType() + ")")
        }
        if (event.getType() == "tree_shake") {
            // Only idle tasks are removed, so the queued climb down and hop still run.
            removeCommands { cmd: AnimalTask -> this.isTreeIdleTask(cmd) }
        }
    }

    private fun isTreeIdleTask(cmd: AnimalTask): Boolean {
        return cmd is TreeAnimTask && cmd.animName == "scene/tree/idle"
    }

    inner class TreeAnimTask(val animName: String) : AnimalTask() {
        private val label = "action($animName)"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            updateTrack(0, dt) { onAnimEnd() }
        }

        private fun onAnimEnd() {
            // Throws IllegalArgumentException if the relative offset is not ready when a track
            // ends.
            require(relativeOffset.isReady())
            val n = animName
            if (n == "scene/tree/down" || n == "scene/tree/up_catch_bird") {
                // The cat faces the other way after coming down or catching the bird, so the hop
                // leaves in that direction.
                direction = PlayerState.flip(direction)
                this@TreeShakeBehavior.applyDirection()
            }
        }

        override fun start() {
            this@TreeShakeBehavior.playOnTrack(0, animName, false)
            val n = animName
            if (n == "scene/tree/idle") {
                // Each idle task asks to attach, but only the first one attaches because of the
                // catAttached guard.
                applyCatAttached(true)
            } else if (n == "scene/tree/down") {
                applyCatAttached(false)
            } else if (n == "scene/tree/up") {
                catActor.setVisible(true)
            }
        }
    }
}

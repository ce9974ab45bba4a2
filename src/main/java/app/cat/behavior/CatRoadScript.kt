/*
 * Drives a cat out in the village. On setup it either visits its current behavior or turns. On
 * start it picks a walk level, enters the scene and subscribes to "beware_road"; onExit
 * unsubscribes. When that event arrives while the cat is near the road's depth, the cat drops its
 * current work, stands, runs across and walks on.
 */
package app.cat.behavior

import animal.task.AnimateBehavior
import animal.task.GoTask
import animal.task.IdleAction
import animal.task.VisitTask
import app.village.walk.WalkLevel
import app.event.EventBus
import app.core.PlayerState
import rs.lib.mp.geom.Point2D
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import kotlin.random.Random

class CatRoadScript(actor: Actor) : ScriptCat(actor), EventBus.EventListener<Any> {
    override fun onSetup() {
        val behavior = behavior
        // A VisitTask is queued only for a behavior that reports itself valid; otherwise the cat
        // just turns.
        if (behavior != null && behavior.isValid()) {
            addCmd(VisitTask(behavior))
        } else {
            stepTurn()
        }
    }

    /**
     * Queues a two-leg crossing. The cat runs 100 units in its facing direction while moving 25
     * units deeper, then walks another 100 at that depth and stops. Both targets are computed from
     * the position at queue time. If sign gives 1 and worldX is 300, the targets are 400 and then
     * 500.
     */
    private fun queueCrossing() {
        val targetZ = glActor.worldZ + 25f
        val runOffset = PlayerState.sign(glActor.direction) * 100f
        addCmd(AnimateBehavior("run"))
        addCmd(GoTask(Point2D(glActor.worldX + runOffset, targetZ)).also { it.setWaitCycle(true) })
        addCmd(AnimateBehavior("walk"))
        addCmd(GoTask(Point2D(glActor.worldX + 2 * runOffset, targetZ)).also {
            it.setWaitCycle(true)
            it.setStop(true)
        })
    }

    override fun onStart() {
        pickDestination()
        eventBus.subscribe("beware_road", this)
    }

    private fun pickDestination() {
        activate()
        val levels = arrayOf(
            WalkLevel.LevelType.BACKYARD,
            WalkLevel.LevelType.BENCH,
            WalkLevel.LevelType.TREE,
            WalkLevel.LevelType.ROAD
        )
        val backyard = levels[0]
        var newLevel = levels[1]
        val bench = WalkLevel.LevelType.BENCH
        val tree = WalkLevel.LevelType.TREE
        val rng = Random
        // Drawn evenly from all four levels, but used only when the milk tray is not both placed
        // and filled.
        val randomLevel = levels[rng.nextInt(4)]
        val tray = rootScene.getMilkTray()
        // With a placed, filled tray the level stays BENCH. Otherwise fishing wins over
        // grandma_bench, which wins over the random pick.
        if (!tray.isPlaced() || !tray.isFilled()) {
            newLevel = if (rootScene.events.isActive("fishing")) {
                tree
            } else if (rootScene.events.isActive("grandma_bench")) {
                bench
            } else {
                randomLevel
            }
        }
        direction = if (random.nextBoolean()) PlayerState.LEFT else PlayerState.RIGHT
        applyDirection()
        level = newLevel
        // BACKYARD hands control to the backyard level half the time; every other case starts
        // turnConfig.
        if (newLevel == backyard && rng.nextFloat() < 0.5f) {
            villageMap.getBackyard().placeOnEntry(this)
        } else {
            turnConfig.enterScene(this)
        }
    }

    override fun onExit() {
        eventBus.unsubscribe(this)
    }

    /**
     * Left empty because subscription is done in onStart and undone in onExit.
     */
    override fun registerListeners() {
    }

    override fun unregisterListeners() {
    }

    /**
     * Every event is cast to GameEvent; any other type would throw ClassCastException.
     */
    override fun onEvent(event: Any) {
        onBewareRoad(event as EventBus.GameEvent)
    }

    fun onBewareRoad(e: EventBus.GameEvent) {
        if (debugLog) p("===${glActor.name}.onEvent(${e.getType()})")
        if (e.getType() == "beware_road") {
            val roadZ = rootScene.getTraffic().getRoad().getZ()
            // Open band of 20 on each side: with the road at z 100, only z strictly between 80 and
            // 120 triggers the crossing.
            if (glActor.worldZ > roadZ - 20f && glActor.worldZ < roadZ + 20f) {
                // The child script and current command are cleared before the crossing is queued,
                // so it replaces the cat's work. The pose is set to STAND directly, with no
                // transition animations.
                childScript?.cancel()
                removeCmd()
                getCatController().setPose(Pose.STAND)
                queueCrossing()
                switchCommand(IdleAction())
            }
        }
    }
}

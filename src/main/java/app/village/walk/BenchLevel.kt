/*
 * Sets up the bench walk level with three spots, a transition animation and a back animation. Its
 * walk range's upper bound is fixed at 400. An animal facing left is brought in through runToEdge,
 * which can queue a run in from beyond the view. An animal facing right leaves through
 * runPastBench, which takes it to the level's right edge and then runs it out. Every other
 * direction uses the base WalkLevel behaviour.
 */
package app.village.walk

import animal.flags.ScriptAnimal
import animal.task.AnimateBehavior
import animal.task.GoTask
import app.landscape.Spot
import rs.lib.mp.geom.Point2D
import graph.Geometry
import app.core.PlayerState
import view.LandscapeView

class BenchLevel(distance: Float): WalkLevel(LevelType.BENCH, distance) {
    private val toBackyardAnim = WalkAnim("walk/transition/0_bench_to_0_backyard", true)
    private val toTreeAnim = WalkAnim("walk/transition/0_bench_to_0_tree", false)

    init {
        val spots = arrayOf(
                Spot(9).apply {
                    links = arrayOf(Spot.Link(3, 1))
                },
                Spot(9).apply {
                    setAngle(90f)
                    links = arrayOf(Spot.Link(4, 1))
                },
                Spot(2).apply {
                    links = arrayOf(Spot.Link(3, 2))
                }
        )
        setSpots( spots)
    }

    /**
     * Makes the animal run in from beyond the view edge when it starts outside of it.
     */
    private fun runToEdge(s: ScriptAnimal, targetX: Float, overlayBoundY: Float) {
        val edgeIndex = PlayerState.edgeIndex(s.direction)
        val currentX = s.spineActor.getCenterXOffViewport(edgeIndex, overlayBoundY)
        // Nothing is queued when the animal already starts at or left of targetX.
        if (currentX > targetX) {
            s.addCmd( AnimateBehavior("run"))
            val targetXOffViewport = viewEdgeX;
            val boundY = overlayBoundY+300
            val viewEdgeY = s.spineActor.getCenterXOffViewport(edgeIndex, boundY)
            if (viewEdgeY < targetXOffViewport) {
                val result = Geometry.intersect(overlayBoundY, targetX, targetXOffViewport, boundY, currentX, viewEdgeY)
                        ?: error("these lines must intersect")
                val newPositionX = result.first
                val newPositionZ = result.second
                s.spineActor.setWorldX(newPositionX)
                s.spineActor.setWorldZ(newPositionZ)
            } else {
                s.spineActor.setWorldX(s.spineActor.getCenterXOffViewport(edgeIndex, boundY))
                s.spineActor.setWorldZ(boundY)
                s.addCmd( GoTask(Point2D(targetXOffViewport, boundY)))
            }
            // Either start ends with reaching the target and switching back to walking.
            s.addCmd( GoTask(Point2D(targetX, overlayBoundY)))
            s.addCmd( AnimateBehavior("walk"))
        }

    }

    /**
     * Makes the animal walk to the level edge and then run out of the view.
     */
    private fun runPastBench(s: ScriptAnimal) {
        // This is walkRange.max, which is 400 once setupView has run.
        val overlayBoundX = getEdgeX(PlayerState.RIGHT)
        val overlayBoundY = distance
        s.addCmd( GoTask(Point2D(overlayBoundX, overlayBoundY)))
        s.addCmd( AnimateBehavior("run"))
        val currentX = s.spineActor.getCenterXOffViewport(s.direction, overlayBoundY)
        val targetXOffViewport = viewEdgeX;
        val boundY = distance+300
        val viewEdgeY = s.spineActor.getCenterXOffViewport(s.direction, boundY)
        // This mirrors runToEdge. If the deeper line's x is below viewEdgeX, one move to the
        // intersection point ends the exit. Otherwise the animal goes to viewEdgeX at depth
        // distance+300 and then to its off-viewport x on that line.
        if (viewEdgeY < targetXOffViewport) {
            val result = Geometry.intersect(overlayBoundY, overlayBoundX, targetXOffViewport, boundY, currentX, viewEdgeY)
                    ?: error("these lines must intersect")
            val newPositionX = result.first
            val newPositionZ = result.second
            s.addCmd( GoTask(Point2D(newPositionX, newPositionZ)))
        } else {
            s.addCmd( GoTask(Point2D(targetXOffViewport, boundY)))
            s.addCmd( GoTask(Point2D(s.spineActor.getCenterXOffViewport(s.direction, boundY), boundY)))
        }

    }

    override fun walkTo(s: ScriptAnimal) {
        when(s.direction) {
            PlayerState.RIGHT -> {
                runPastBench(s)
            }
            else -> super.walkTo(s)
        }
    }

    override fun clampToView(s: ScriptAnimal, floatTargetX: Float, floatTargetZ: Float) {
        when(s.direction) {
            PlayerState.LEFT -> {
                runToEdge(s, floatTargetX, floatTargetZ)
            }
            else -> super.clampToView(s, floatTargetX, floatTargetZ)
        }
    }

    override fun setupView(view: LandscapeView) {
        super.setupView(view)
        // Only the upper bound computed by the base setupView is replaced, so this must run after
        // the super call.
        walkRange.max = 400f
    }

    override fun getTransitionAnim(): WalkAnim? {
        return toTreeAnim
    }

    override fun getBackAnim(): WalkAnim? {
        return toBackyardAnim
    }

    companion object {
        /**
         * This x is shared by runToEdge and runPastBench as the point the animal runs through
         * off-screen.
         */
        private val viewEdgeX: Float = 1000f
    }
}

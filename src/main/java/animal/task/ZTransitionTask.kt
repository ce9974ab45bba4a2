/*
 * Plays a clip on track 0 that carries the actor from its current position toward a target point.
 * It scales the animated bone's travel so that the clip ends at the target's world height. start()
 * derives zScale from the world-Y gap between start and end, divided by the bone's vertical offset
 * at the clip's end. start() then hooks the skeleton updates: before each update the root bone is
 * reset, and after it the root is shifted opposite the tracked bone. update() moves the display
 * every frame until the track completes, and finish() restores the root bone and clears both
 * hooks.
 */
package animal.task

import rs.lib.mp.geom.Point2D
import rs.lib.mp.geom.Position3D
import kotlin.math.abs
import app.core.PlayerState

class ZTransitionTask(private val animName: String,
                      private val boneName: String,
                      private val z: Float,
                      private val flip: Boolean
) : AnimalTask() {

    /**
     * World position of the tracked bone, set by the post-update hook and read by update().
     */
    private var endPos = Point2D()
    private var startPos = Point2D()
    private var zScale = 0f
    private var nodeIndex = -1

    override val name: String
        get() {
            return if (nodeIndex == -1) {
                "zTransition($animName, bone=$boneName, z=$z, flip=$flip)"
            } else {
                "zTransition($animName, bone=$boneName, node=$nodeIndex, flip=$flip)"
            }
        }

    override fun update(delta: Float) {
        val actor = actor()
        // Track 0 must hold an entry; otherwise checkNotNull throws.
        val entry = checkNotNull(actor.getTracks()[0])
        if (entry.isComplete()) {
            // On completion, a flip reverses the facing, clears the velocity and restarts x motion
            // at moveSpeed in the new direction, divided by dampening.
            if (flip) {
                actor.setDirection(PlayerState.flip(actor.direction))
                actor.applyDirection()
                val velocity = actor.velocity
                velocity.components()[0] = 0f
                velocity.components()[1] = 0f
                velocity.components()[2] = 0f
                val velocity1 = actor.velocity
                velocity1.components()[0] =
                    actor.moveSpeed * PlayerState.sign(actor.direction) / actor.dampening
            }
            finish()
        } else {
            val spineActor = actor.spineActor
            // The bone offset is scaled by the skeleton scale, mirrored by the facing sign and
            // multiplied by zScale. Its x is added to the start x, its y becomes the height, and
            // the start's second coordinate stays as the third component.
            val pos = endPos.scale(spineActor.getScale())
                .multiply(
                    Point2D(PlayerState.sign(spineActor.getDirection()), 1f)
                )
                .scale(zScale)
            val pos2 = Position3D(startPos.coords()[0] + pos.coords()[0], pos.coords()[1], startPos.coords()[1])
            val pos3 = actor.toImageSpaceVec(pos2)
            actor.display.setWorldPosition(actor.toWorldPos(pos3))
        }
    }

    override fun start() {
        actor().display.setVisible(true)
        val animRecord = checkNotNull(actor().playOnTrack(0, animName, false))
        startPos = actor().display.getWorldPositionXZ()
        val first = actor().toImageSpace(startPos)
        // With nodeIndex -1 the end point is (0, z); otherwise it is that waypoint node's
        // position.
        val endPoint = if (nodeIndex == -1) Point2D(
            0f,
            z
        ) else actor().waypoints.node(nodeIndex).position()
        val second = actor().toImageSpace(endPoint)
        val bonePos = actor().spine.getBonePosition(boneName, animRecord.getTrackDuration())
        // The bone's final vertical offset is the divisor below, so a near-zero value throws.
        if (!(if (abs(bonePos.coords()[1]) > 1.0E-6f) true else false)) {
            throw IllegalStateException("inspect the \"$boneName\" bone position: $bonePos")
        }
        val startY = actor().toWorldPosAt(first, actor().display.getWorldZ()).components()[1]
        // For example, start world Y 100, end world Y 160, display scale 2 and bone y 15 give
        // zScale = 60 / 30 = 2.
        zScale = ((actor().toWorldPosAt(second, actor().display.getWorldZ()).components()[1] - startY) / (actor().display.getScale() * bonePos.coords()[1]))
        if ((zScale.isInfinite())) throw IllegalStateException("Check failed.")
        if ((zScale.isNaN())) throw IllegalStateException("Check failed.")
        // These hooks run around every skeleton update until finish() removes them.
        actor().spine.onPreUpdate.add { resetRootBone() }
        actor().spine.onPostUpdate.add { alignRootBone() }
    }

    override fun finish() {
        // Dispatching the pre-update signal once resets the root bone. Then every listener on both
        // signals is removed, including listeners added elsewhere.
        actor().spine.onPreUpdate.dispatch(actor().spine)
        actor().spine.onPostUpdate.removeAll()
        actor().spine.onPreUpdate.removeAll()
        super.finish()
    }

    // Puts the root bone back to a mirrored, unscaled pose at the origin.
    private fun resetRootBone() {
        val bone = checkNotNull(actor().spine.getSkeleton().findBone("root"))
        bone.setScaleX(-1f)
        bone.setScaleY(1f)
        actor().spine.setBonePosition(
            "root", Point2D()
        )
    }

    // Remembers the tracked bone's world position and counter-scales the root bone by its scale.
    private fun alignRootBone() {
        val boneScale = checkNotNull(actor().spine.getSkeleton().findBone(boneName))
        val flipX = 1f / boneScale.getScale()
        val position =
            Point2D(boneScale.getWorldX(), boneScale.getWorldY())
        endPos = position
        val bone = checkNotNull(actor().spine.getSkeleton().findBone("root"))
        bone.setScaleX(-flipX)
        bone.setScaleY(flipX)
        actor().spine.setBonePosition(
            "root", position.negated().scale(flipX)
        )
    }

    companion object
}

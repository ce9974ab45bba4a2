package velvirel

import app.core.AppContext
import app.math.ColorUtils
import sound.CarSounds
import street.StreetLife
import street.SymbolLibrary
import vehicle.VehicleActor
import app.core.PlayerState

/**
 * A car of the street, drawn by the street's symbol of the given name. Subclasses set its size
 * (length and height, and the offset of the drawing from the car's origin), its body colour (-1
 * until one is picked) and its sounds: [animationNames] for the car itself, [people] for those in
 * it. Each time the car sets off, [updateVisibility] shows its parts and then [applyColors] colours
 * them, in that order.
 */
abstract class SymbolBase(val streetLife: StreetLife, name: String) :
    VehicleActor(streetLife.landscapeView, SymbolLibrary.create(name)) {
    /**
     * The car starts and leaves one length beyond the bounds.
     */
    var length = 0f
    var height = 0f
    var offsetX = 0f
        private set
    var offsetY = 0f
        private set
    /**
     * Set by a subclass or picker; -1 means no colour picked yet.
     */
    var color = -1
    var animationNames: Array<String> = emptyArray()
    var people: Array<String> = emptyArray()

    /** The body's transform: its colour, lit as the street is. */
    val colorTransform: FloatArray = ColorUtils.identity()

    /** The street's light alone, for the parts that keep their own colours. */
    val checkersTransform: FloatArray = ColorUtils.identity()

    /** Lamps shine whatever the light. */
    val lightTransform: FloatArray = ColorUtils.identity()

    /**
     * Parts move to the mirrored x and to the given y. Only the children present now are moved.
     */
    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
        for (part in container.children) {
            part.x = -x
            part.y = y
        }
    }

    open fun updateVisibility() {
    }

    /**
     * Takes the street's light, starts [colorTransform] afresh, and paints a part named "body", if
     * the symbol has one, in [color].
     */
    open fun applyColors() {
        val context = landscapeView.context
        // Lighting is taken afresh at each start, so it follows the street's light.
        context.applyLighting(checkersTransform, 0f, "ground")
        context.applyLighting(lightTransform, 0f, "light")
        // Reset first so the tint does not build up over starts. Without a body part it stays the
        // identity.
        ColorUtils.identity().copyInto(colorTransform)
        val body = container.getChildByName("body") ?: return
        ColorUtils.tint(colorTransform, color)
        // Tinted first, then lit like the ground.
        ColorUtils.multiply(colorTransform, checkersTransform)
        body.colorTransform = colorTransform
        body.applyColorTransform()
    }

    /**
     * Sets off from beyond the edge it enters by, at its cruising speed, shown and coloured, with
     * one of its own sounds and one of its people's sounds.
     */
    override fun start() {
        // Example: leftBound 0 and length 120 start a right-going car at x -120, wholly out of
        // view.
        x = if (direction == PlayerState.RIGHT) leftBound - length else rightBound + length
        vx = targetSpeed
        updateVisibility()
        applyColors()
        super.start()
        // A right-going car enters from the left, so its sound pans left.
        val pan = if (direction == PlayerState.RIGHT) -1f else 1f
        // Either sound is skipped when its list is empty.
        if (animationNames.isNotEmpty()) CarSounds.play(landscapeView, animationNames.random(AppContext.random), 0.5f, pan)
        if (people.isNotEmpty()) CarSounds.play(landscapeView, people.random(AppContext.random), 0.5f, pan)
    }

    /** Drives on at a steady speed until the whole car is beyond the far edge. */
    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        x += vx * deltaTime * directionSign
        // It exits only once the whole car is beyond the far bound, mirroring the start position.
        if (direction == PlayerState.RIGHT && x > rightBound + length || direction == PlayerState.LEFT && x < leftBound - length) {
            exited()
        }
    }
}

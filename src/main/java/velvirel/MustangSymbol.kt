/*
 * Street car symbol with two body variants, sport and coupe, that shows only the body matching
 * variant. updateVisibility looks up both child objects, and applyColors then tints them. Calling
 * applyColors first would touch lateinit fields before they are set and throw.
 */
package velvirel

import colors.ColorPicker
import app.math.ColorUtils
import rs.lib.mp.pixi.DisplayObject
import sound.CarSounds
import street.StreetLife

class MustangSymbol(streetLife: StreetLife) : SymbolBase(streetLife, "MustangSymbol") {
    @JvmField
    var variant = 1
    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject

    init {
        length = 167f
        setOffset(81f, -25f)
        height = 13f
        color = ColorPicker.pick(CarColors.mustang())
        animationNames = arrayOf("sport_revv-01", "sport_revv-02")
        people = arrayOf(CarSounds.pick(5))
    }

    override fun updateVisibility() {
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")
        // Variant 0 shows the sport body and 1 the coupe; any other value hides both.
        sportDob.isVisible = variant == 0
        coupeDob.isVisible = variant == 1
    }

    override fun applyColors() {
        super.applyColors()
        // The car color is tinted in and then multiplied by the checkers transform. The same
        // transform object is given to both bodies.
        ColorUtils.tint(colorTransform, color)
        ColorUtils.multiply(colorTransform, checkersTransform)
        sportDob.colorTransform = colorTransform
        sportDob.applyColorTransform()
        coupeDob.colorTransform = colorTransform
        coupeDob.applyColorTransform()
    }

    companion object {
    }
}

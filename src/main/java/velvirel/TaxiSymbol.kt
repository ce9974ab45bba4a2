/*
 * Car symbol that shows taxi dress only when taxiActive is set. updateVisibility chooses the color
 * and animations, and applyColors shows or hides the roof light and the checkers to match.
 */
package velvirel

import colors.ColorPicker
import sound.CarSounds
import street.StreetLife

class TaxiSymbol(streetLife: StreetLife) : SymbolBase(streetLife, "TaxiSymbol") {
    @JvmField
    var taxiActive: Boolean = false

    init {
        length = 174f
        height = 12.85f
        setOffset(85f, -34f)
        people = arrayOf(CarSounds.pick(5))
    }

    override fun updateVisibility() {
        // An active taxi gets a fixed color and a four-entry animation list, replacing any earlier
        // pick.
        if (taxiActive) {
            color = 16760832
            animationNames = arrayOf(CarSounds.pick(5), "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else if (color == -1) {
            color = ColorPicker.pick(CarColors.taxi())
        }
    }

    override fun applyColors() {
        super.applyColors()
        val light = container.getChildByName("taxi_light")
        light.isVisible = taxiActive
        if (light.isVisible) {
            light.colorTransform = lightTransform
        }
        val checkers = container.getChildByName("checkers")
        checkers.isVisible = taxiActive
        if (checkers.isVisible) {
            checkers.colorTransform = checkersTransform
        }
    }
}

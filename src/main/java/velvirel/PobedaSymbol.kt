/*
 * Sets up a 180-unit car symbol colored from the pobeda palette, with people set to one
 * CarSounds.pick(5).
 */
package velvirel

import colors.ColorPicker
import sound.CarSounds
import street.StreetLife

class PobedaSymbol(streetLife: StreetLife) : SymbolBase(streetLife, "PobedaSymbol") {
    init {
        length = 180f
        setOffset(82f, -28f)
        color = ColorPicker.pick(CarColors.pobeda())
        people = arrayOf(CarSounds.pick(5))
    }
}

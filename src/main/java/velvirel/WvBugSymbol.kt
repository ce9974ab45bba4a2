/*
 * Sets up a 147-unit car symbol colored from the bug palette, with people set to all CarSounds
 * rather than one pick.
 */
package velvirel

import colors.ColorPicker
import sound.CarSounds
import street.StreetLife

class WvBugSymbol(streetLife: StreetLife) : SymbolBase(streetLife, "WvBugSymbol") {
    init {
        length = 147f
        height = 11.75f
        setOffset(67f, -26f)
        color = ColorPicker.pick(CarColors.bug())
        people = CarSounds.all()
    }
}

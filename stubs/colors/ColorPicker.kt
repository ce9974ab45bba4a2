// Stand-in for the host engine: picks one colour (0xRRGGBB) of a palette at random.
package colors

import app.core.AppContext

object ColorPicker {
    @JvmStatic
    fun pick(palette: IntArray): Int {
        require(palette.isNotEmpty()) { "empty palette" }
        return palette[AppContext.random.nextInt(palette.size)]
    }
}

// Stand-in for the host engine: the surface of a water part (its bounds, its main sheet and the
// sheets added after it, and the display node it reflects; nothing is drawn).
package cd

import host.Trace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

class WaterSurface(private val owner: String) {
    private var bounds: Rectangle? = null
    private var reflection: DisplayObject? = null

    /** The main sheet, once installed. */
    var sheet: WaterSheet? = null
        private set

    /** The sheets added after the main one. */
    val sheets = ArrayList<WaterSheet>()

    fun setBounds(rect: Rectangle) {
        bounds = rect
    }

    fun installSheet(s: WaterSheet) {
        sheet = s
        Trace.line(owner, "main sheet installed")
    }

    fun addSheet(s: WaterSheet) {
        sheets.add(s)
        Trace.line(owner, "sheet ${sheets.size} added")
    }

    fun setReflection(obj: DisplayObject) {
        reflection = obj
        Trace.line(owner, "reflects ${obj.name}")
    }
}

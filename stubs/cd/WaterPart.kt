// Stand-in for the host engine: a part of its landscape water module. Attached to a view and a
// parent node, it makes its sheets and updates them every tick from the weather model; a change of
// a sheet's amplitude or alpha is traced.
package cd

import host.Trace
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import v5.NameHasher
import view.LandscapeModel
import view.LandscapeView

abstract class WaterPart(val path: String) {
    private var kind: WaterKind? = null
    private var view: LandscapeView? = null
    private var yMin = 0f
    private var yMax = 0f
    private var reflectionY = 0f
    private val traced = HashMap<WaterSheet, Pair<Float, Float>>()
    private val onTick: (Long) -> Unit = { update() }

    val surface = WaterSurface(path)

    /** Whether the water is under ice. */
    var frozen: Boolean = false

    /** True when the parent node holds a reflection ("topReflection") at attach time. */
    var hasReflection: Boolean = false
        private set

    /** The water's display node, once attached. */
    var content: DisplayObject? = null
        private set

    val model: LandscapeModel
        get() = checkNotNull(view) { "$path is not attached" }.context.model

    val pixelRatio: Float
        get() = checkNotNull(view) { "$path is not attached" }.pixelRatio

    fun setKind(value: WaterKind) {
        kind = value
    }

    fun isFrozen(): Boolean = frozen

    fun setYRange(min: Float, max: Float) {
        yMin = min
        yMax = max
    }

    fun setReflectionY(y: Float) {
        reflectionY = y
    }

    /** A sheet like the given one on the same texture, for the reflection. */
    fun createReflection(sheet: WaterSheet): WaterSheet = sheet.copy()

    /** Attaches the water to the view under the parent node: makes its node and its sheets. */
    fun attach(landscapeView: LandscapeView, parent: Container) {
        view = landscapeView
        val node = Container()
        node.name = path
        parent.addChild(node)
        content = node
        val hash = NameHasher.hash("topReflection")
        hasReflection = parent.children.any { it.nameHash == hash }
        doAttach()
        landscapeView.context.ticker.add(onTick)
    }

    /** Updates the sheets from the model: the main sheet, then every other one. */
    fun update() {
        if (surface.sheet == null) return
        updateMainSheet()
        for (s in surface.sheets) updateSheet(s)
        trace(surface.sheet!!, "main sheet")
        surface.sheets.forEachIndexed { i, s -> trace(s, "sheet ${i + 1}") }
    }

    private fun trace(s: WaterSheet, label: String) {
        val now = Pair(s.amplitude(), s.alpha())
        if (traced[s] == now) return
        traced[s] = now
        Trace.line(path, "%s amplitude=%.6f alpha=%.3f".format(java.util.Locale.ROOT, label, now.first, now.second))
    }

    protected open fun doAttach() {
        createSheets()
        update()
    }

    protected open fun createSheets() {
    }

    protected open fun updateSheet(msheet: WaterSheet) {
    }

    protected open fun updateMainSheet() {
    }
}

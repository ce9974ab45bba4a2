// Stand-in for the host engine: the street's library of car symbols, the drawn parts of each car.
// Missing art is a blank placeholder: a symbol has the parts that its file street/<name>.txt lists
// (`part <name>` lines), and nothing is drawn. A part traces when it is shown, hidden or recoloured.
package street

import host.Trace
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

object SymbolLibrary {
    /** A new container named after the symbol, holding one node per part of it. */
    @JvmStatic
    fun create(name: String): Container {
        val stream = SymbolLibrary::class.java.getResourceAsStream("/street/$name.txt")
            ?: throw IllegalArgumentException("no symbol $name")
        val container = Container()
        container.name = name
        stream.bufferedReader().useLines { lines ->
            for (line in lines.map { it.trim() }) {
                if (line.startsWith("part ")) container.addChild(Part(line.substring(5).trim()))
            }
        }
        return container
    }

    /** A part, traced as <car>/<part> (the car is the name of the container that holds it). */
    private class Part(name: String) : DisplayObject() {
        private var tracedColor: String? = null

        init {
            this.name = name
        }

        private val path: String
            get() = "${parent?.name ?: "-"}/$name"

        override fun setVisible(value: Boolean) {
            super.setVisible(value)
            Trace.line(path, if (value) "shown" else "hidden")
        }

        override fun setColorTransform(value: FloatArray?) {
            super.setColorTransform(value)
            traceColor()
        }

        override fun applyColorTransform() {
            super.applyColorTransform()
            traceColor()
        }

        /** The colour multipliers as 0xRRGGBB (and the alpha), once per change. */
        private fun traceColor() {
            val ct = colorTransform ?: return
            val rgb = (0..2).fold(0) { acc, i -> (acc shl 8) or Math.round(ct[i].coerceIn(0f, 1f) * 255f) }
            val text = "colour #%06x alpha=%.2f".format(java.util.Locale.ROOT, rgb, ct[3])
            if (text == tracedColor) return
            tracedColor = text
            Trace.line(path, text)
        }
    }
}

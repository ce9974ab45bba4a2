// Stand-in for the host engine: the engine singleton, with its renderer and the renderer's shared
// resources (textures are names here; nothing is drawn).
package dc

class Engine private constructor() {
    val renderer = Renderer()

    class Renderer {
        val resources = Resources()
    }

    class Resources {
        val waterTexture: String = "water"
    }

    companion object {
        private val instance = Engine()

        @JvmStatic
        fun get(): Engine = instance
    }
}

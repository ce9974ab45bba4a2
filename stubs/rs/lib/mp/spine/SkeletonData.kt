// Stand-in for the host engine: Spine skeleton data, read from the blank placeholder skeleton files
// src/main/resources/spine/<skeleton>.txt (names and lengths only, nothing drawn).
package rs.lib.mp.spine

import host.Trace

/**
 * Lines of a placeholder file: `animation <name> <seconds>`, `bone <name> <x> <y>`, `slot <name>`;
 * `#` starts a comment.
 */
class SkeletonData(val name: String) {
    val animations = LinkedHashMap<String, Float>()
    val bones = LinkedHashMap<String, FloatArray>()
    val slots = LinkedHashSet<String>()

    companion object {
        private val cache = HashMap<String, SkeletonData?>()

        /** The skeleton of that name, or null (with a host error line) when it has no file. */
        @JvmStatic
        fun load(name: String): SkeletonData? = cache.getOrPut(name) { read(name) }

        private fun read(name: String): SkeletonData? {
            val stream = SkeletonData::class.java.getResourceAsStream("/spine/$name.txt")
            if (stream == null) {
                Trace.hostError("spine: no skeleton file spine/$name.txt")
                return null
            }
            val data = SkeletonData(name)
            stream.bufferedReader().useLines { lines ->
                lines.forEachIndexed { i, raw ->
                    val line = raw.substringBefore('#').trim()
                    if (line.isEmpty()) return@forEachIndexed
                    val parts = line.split(Regex("\\s+"))
                    try {
                        when (parts[0]) {
                            "animation" -> data.animations[parts[1]] = parts[2].toFloat()
                            "bone" -> data.bones[parts[1]] = floatArrayOf(parts[2].toFloat(), parts[3].toFloat())
                            "slot" -> data.slots.add(parts[1])
                            else -> Trace.hostError("spine/$name.txt:${i + 1}: unknown line: $raw")
                        }
                    } catch (e: RuntimeException) {
                        Trace.hostError("spine/$name.txt:${i + 1}: bad line: $raw")
                    }
                }
            }
            return data
        }
    }
}

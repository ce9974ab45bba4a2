// Stand-in for the host engine: the slot names of the human skeleton (grandpa's and grandma's),
// as their placeholder skeleton data lists them.
package oh

import rs.lib.mp.spine.SkeletonData

object SlotNames {
    private val skeletons = arrayOf("grandpa", "grandma")

    @JvmStatic
    fun all(): Iterable<String> {
        val names = LinkedHashSet<String>()
        for (skeleton in skeletons) {
            SkeletonData.load(skeleton)?.let { names.addAll(it.slots) }
        }
        return names
    }
}

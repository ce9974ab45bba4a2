package seats

import app.landscape.HumanType

/**
 * Where each human sits on the bench: the X offset of the seat from bench node 34, in world units.
 */
object SeatOffsets {

    /**
     * Grandpa sits left of the bench node and grandma right of it, 70 units apart.
     */
    private val offsets: Map<HumanType, Int> = mapOf(
        HumanType.GRANDPA to -35,
        HumanType.GRANDMA to 35
    )

    /**
     * Other human types have no entry.
     */
    fun getOffsets(): Map<HumanType, Int> = offsets
}

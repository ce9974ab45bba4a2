package app.landscape

/** The layout of a target's entries. */
object SpotLayout {
    /**
     * One entry: an animal arriving with the facing [from] (0: any) then takes [index], a facing
     * (1, 2) or a level transition (3, 4).
     */
    class Spot(val index: Int, val from: Int = 0) {
        /**
         * A from of 0 matches every arriving facing; any other value matches only that facing.
         */
        fun matchesNode(direction: Int): Boolean = from == 0 || from == direction

        override fun toString(): String = "Spot($index, from=$from)"
    }
}

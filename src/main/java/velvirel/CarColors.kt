package velvirel

/**
 * The body colours (0xRRGGBB) each car of the street is painted in; [colors.ColorPicker] picks
 * one of a palette for each new car.
 */
object CarColors {
    /**
     * Each call builds a new array, so a caller may change it freely.
     */
    fun mustang(): IntArray = intArrayOf(0xb22222, 0x1e3f8a, 0xf2f2f2, 0x1a1a1a, 0xe8c547, 0x2e6b3f)

    fun pobeda(): IntArray = intArrayOf(0x3b4a3f, 0x2b2b2b, 0x8a8f88, 0xd8cfb4, 0x5a6f80)

    /** An inactive taxi is a plain car; the active one has its own fixed colour. */
    fun taxi(): IntArray = intArrayOf(0xe0e0e0, 0x3c3c3c, 0x7a1f1f, 0x2f4f6f)

    fun bug(): IntArray = intArrayOf(0x8fc1e3, 0xd9443b, 0xf0d35a, 0x7fb069, 0xf4efe2, 0xe08a3c)
}

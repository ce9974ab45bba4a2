package app.math

/**
 * Operations on colour transforms, each an array of 8 floats (the red, green, blue and alpha
 * multipliers, then their offsets), as the spine slots take them.
 */
object ColorUtils {

    fun identity(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** A copy of [ct], to be changed without touching the original. */
    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** Multiplies [ct] in place by [other]. */
    fun multiply(ct: FloatArray, other: FloatArray) {
        for (i in 0 until 4) ct[i] *= other[i]
        // Applies ct first, then other: ct's offset is scaled by other's multiplier, then other's
        // offset is added. For example, offset 10, multiplier 0.5 and other offset 20 give 25.
        for (i in 4 until 8) ct[i] = ct[i] * other[i - 4] + other[i]
    }

    /** [ct] multiplied by [other], as a new transform. */
    fun blend(ct: FloatArray, other: ColorTransform): FloatArray = copy(ct).also { multiply(it, other.values) }

    fun combine(ct: FloatArray, other: ColorTransform): FloatArray = blend(ct, other)

    /** Multiplies the colour of [ct] in place by the colour [rgb] (0xRRGGBB), by [amount] (0..1). */
    fun tint(ct: FloatArray, rgb: Int, amount: Float = 1f) {
        val r = ((rgb shr 16) and 0xff) / 255f
        val g = ((rgb shr 8) and 0xff) / 255f
        val b = (rgb and 0xff) / 255f
        // Amount 0 leaves a channel unchanged and 1 multiplies it by the full colour; for example,
        // red 0x80 at 0.5 scales by about 0.75. Alpha and offsets are untouched.
        ct[0] *= 1f + (r - 1f) * amount
        ct[1] *= 1f + (g - 1f) * amount
        ct[2] *= 1f + (b - 1f) * amount
    }

    /** A plain transform with the alpha [alpha] (below 0 counts as 0: hidden). */
    fun tint(alpha: Float): FloatArray = alphaTransform(alpha)

    /**
     * Alpha is held to 0..1, so 1.5 gives 1 and -0.2 gives 0.
     */
    fun alphaTransform(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha.coerceIn(0f, 1f), 0f, 0f, 0f, 0f)

    /** A transform that scales the colour by [brightness]. */
    fun colorTransform(brightness: Float): FloatArray =
        floatArrayOf(brightness, brightness, brightness, 1f, 0f, 0f, 0f, 0f)
}

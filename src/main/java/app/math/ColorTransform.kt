package app.math

/**
 * A colour transform of 8 floats: the red, green, blue and alpha multipliers, then their offsets.
 */
class ColorTransform(r: Float, g: Float, b: Float, a: Float) {
    val values: FloatArray = floatArrayOf(r, g, b, a, 0f, 0f, 0f, 0f)

    val components: FloatArray
        get() = values

    /**
     * A grey level: the same multiplier for red, green and blue, with alpha 1.
     */
    constructor(v: Float) : this(v, v, v, 1f)
}

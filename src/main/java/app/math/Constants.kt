package app.math

import kotlin.math.pow
import rs.lib.mp.geom.Point2D

/** Math helpers of the village: interpolation, ramps and ranges. */
object Constants {

    /** 0 at [edge0], 1 at [edge1], a smooth ramp between (the edges may be given in either order). */
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        // Equal edges would divide by zero, so they act as a hard step at the edge instead.
        if (edge0 == edge1) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        // The curve is 3t² − 2t³, flat at both ends; for example, t = 0.25 gives 0.15625.
        return t * t * (3f - 2f * t)
    }

    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Where [x] stands between [a] and [b], as 0..1. */
    fun inverseLerp(x: Float, a: Float, b: Float): Float {
        if (a == b) return if (x < a) 0f else 1f
        return ((x - a) / (b - a)).coerceIn(0f, 1f)
    }

    /** Maps [x] from the range [a]..[b] to [c]..[d], held within the target range. */
    fun map(x: Float, a: Float, b: Float, c: Float, d: Float): Float = lerp(c, d, inverseLerp(x, a, b))

    /** A fade from 0 to 1 over [duration], eased by the power [power]. */
    fun ease(t: Float, duration: Float, power: Float): Float =
        (t / duration).coerceIn(0f, 1f).toDouble().pow(power.toDouble()).toFloat()

    /** The area under the straight line from [p1] to [p2] (x is the abscissa). */
    fun integrate(p1: Point2D, p2: Point2D): Float =
        (p2.coords()[0] - p1.coords()[0]) * (p1.coords()[1] + p2.coords()[1]) / 2f
}

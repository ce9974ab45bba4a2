package graph

/** Plane geometry of the walk levels. */
object Geometry {
    /**
     * The point where two lines cross, each given by an x at two depths: the first line runs from
     * (x1 at [z1]) to (x2 at [z2]) and the second from (x3 at [z1]) to (x4 at [z2]). The result is
     * (x, z), or null when the lines do not cross (they are parallel).
     *
     * Called as intersect(z1, x1, x2, z2, x3, x4).
     */
    fun intersect(z1: Float, x1: Float, x2: Float, z2: Float, x3: Float, x4: Float): Pair<Float, Float>? {
        val d1 = x2 - x1
        val d2 = x4 - x3
        val denominator = d1 - d2
        // Equal slopes mean parallel or identical lines, which give no single crossing point.
        if (kotlin.math.abs(denominator) < 1e-6f) return null
        // Along z the lines go x1 + t*d1 and x3 + t*d2; they meet where t = (x3 - x1) / (d1 - d2).
        val t = (x3 - x1) / denominator
        // Example: intersect(0, 0, 10, 10, 10, 0) gives d1 10, d2 -10, t 0.5, so the result is (5,
        // 5).
        return Pair(x1 + t * d1, z1 + t * (z2 - z1))
    }
}

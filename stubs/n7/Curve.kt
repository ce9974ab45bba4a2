// Stand-in for the host engine: a curve through points, piecewise linear between them and flat
// beyond the first and the last.
package n7

class Curve(points: Array<CurvePoint>) {
    private val points = points.sortedBy { it.x }

    fun valueAt(x: Float): Float {
        require(points.isNotEmpty()) { "empty curve" }
        if (x <= points.first().x) return points.first().y
        if (x >= points.last().x) return points.last().y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return points.last().y
    }
}

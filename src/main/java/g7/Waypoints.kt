package g7

import rs.lib.mp.geom.Point2D

/**
 * The village path graph: numbered nodes at world positions (x, z), joined by edges. The nodes
 * come from the data file `village/waypoints.txt` shipped with the main code. A route (a subset
 * of nodes in a given order) is a Waypoints of its own whose edges run from node to node.
 */
class Waypoints(nodes: List<Node>, edges: List<Pair<Int, Int>>) {

    /** One node of the graph. */
    class Node(val id: Int, x: Float, z: Float, val tags: Set<String> = emptySet()) {
        @get:JvmName("positionValue")
        val position: Point2D = Point2D(x, z)

        val point: Point2D
            get() = position

        fun position(): Point2D = position

        fun getPosition(): Point2D = position

        fun point(): Point2D = position

        fun getCoords(): FloatArray = position.coords()

        fun hasTag(tag: String): Boolean = tags.contains(tag)

        override fun toString(): String = "node $id (${position.x}, ${position.y})"
    }

    /**
     * Keeps insertion order, which getFirstNodeId and getLastNodeId rely on; a repeated id keeps
     * its first position but holds the later node.
     */
    private val nodeMap = LinkedHashMap<Int, Node>()
    private val edgeList = ArrayList<Pair<Int, Int>>()

    init {
        for (n in nodes) {
            nodeMap[n.id] = n
        }
        for (e in edges) {
            // Edges naming an unknown id are dropped, so every kept edge resolves in getNode.
            if (nodeMap.containsKey(e.first) && nodeMap.containsKey(e.second)) {
                edgeList.add(e)
            }
        }
    }

    val nodes: Collection<Node>
        get() = nodeMap.values

    val edges: List<Pair<Int, Int>>
        get() = edgeList

    fun getNode(id: Int): Node = nodeMap[id] ?: throw IllegalArgumentException("no waypoint node $id")

    fun node(id: Int): Node = getNode(id)

    fun get(id: Int): Node = getNode(id)

    fun getWaypoint(id: Int): Node = getNode(id)

    fun hasNode(id: Int): Boolean = nodeMap.containsKey(id)

    fun hasNodes(ids: List<Int>): Boolean = ids.all { nodeMap.containsKey(it) }

    /**
     * Throws NoSuchElementException on an empty graph.
     */
    fun getFirstNodeId(): Int = nodeMap.keys.first()

    fun getLastNodeId(): Int = nodeMap.keys.last()

    /** The nodes of the list, in its order, joined one to the next: a route. */
    fun buildRoute(ids: List<Int>): Waypoints {
        // Throws IllegalArgumentException for an unknown id; a list of zero or one id gives no
        // edges, so project falls back to the nearest node.
        val list = ids.map { getNode(it) }
        val e = ArrayList<Pair<Int, Int>>()
        for (i in 0 until ids.size - 1) {
            e.add(ids[i] to ids[i + 1])
        }
        return Waypoints(list, e)
    }

    /** The node nearest to the point. */
    fun findNode(p: Point2D): Node {
        var best: Node? = null
        // Strict less-than keeps the earliest of equally near nodes.
        var bestD = Float.MAX_VALUE
        for (n in nodeMap.values) {
            val d = dist2(n.position, p.x, p.y)
            if (d < bestD) {
                bestD = d
                best = n
            }
        }
        return checkNotNull(best) { "no waypoint nodes" }
    }

    /** The point of the graph's edges nearest to p (the nearest node when there are no edges). */
    fun project(p: Point2D): Point2D {
        if (edgeList.isEmpty()) {
            return findNode(p).position.copy()
        }
        var bestX = 0f
        var bestY = 0f
        var bestD = Float.MAX_VALUE
        for ((a, b) in edgeList) {
            val pa = getNode(a).position
            val pb = getNode(b).position
            val dx = pb.x - pa.x
            val dy = pb.y - pa.y
            val len2 = dx * dx + dy * dy
            // The projection parameter along the edge, clamped to the segment; a zero-length edge
            // uses its start. For example, pa (0,0), pb (10,0) and p (4,3) give t 0.4, point (4,0)
            // and d 9.
            var t = if (len2 == 0f) 0f else ((p.x - pa.x) * dx + (p.y - pa.y) * dy) / len2
            t = t.coerceIn(0f, 1f)
            val x = pa.x + dx * t
            val y = pa.y + dy * t
            val d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y)
            // On ties the earliest edge wins.
            if (d < bestD) {
                bestD = d
                bestX = x
                bestY = y
            }
        }
        return Point2D(bestX, bestY)
    }

    fun snap(p: Point2D): Point2D = project(p)

    private fun dist2(a: Point2D, x: Float, y: Float): Float {
        val dx = a.x - x
        val dy = a.y - y
        return dx * dx + dy * dy
    }

    companion object {
        const val RESOURCE = "/village/waypoints.txt"

        /**
         * Reads the graph: lines `node <id> <x> <z> [tag ...]` and `edge <id> <id> [<id> ...]`
         * (a chain), `#` starts a comment.
         */
        fun parse(text: String): Waypoints {
            val nodes = ArrayList<Node>()
            val edges = ArrayList<Pair<Int, Int>>()
            for (raw in text.lines()) {
                // Text after # is cut before splitting, so a comment may follow data on the same
                // line.
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                val parts = line.split(Regex("\\s+"))
                when (parts[0]) {
                    "node" -> nodes.add(
                        Node(parts[1].toInt(), parts[2].toFloat(), parts[3].toFloat(), parts.drop(4).toSet())
                    )
                    "edge" -> for (i in 1 until parts.size - 1) {
                        edges.add(parts[i].toInt() to parts[i + 1].toInt())
                    }
                    else -> throw IllegalArgumentException("waypoints: bad line '$raw'")
                }
            }
            return Waypoints(nodes, edges)
        }

        fun load(): Waypoints {
            // Throws IllegalStateException when the resource is not on the classpath.
            val stream = checkNotNull(Waypoints::class.java.getResourceAsStream(RESOURCE)) { "missing $RESOURCE" }
            // use closes the reader, and with it the stream, after reading.
            return stream.bufferedReader().use { parse(it.readText()) }
        }
    }
}

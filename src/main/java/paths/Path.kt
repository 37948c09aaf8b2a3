/*
 * Holds a graph of numbered nodes with (x, z) positions and an undirected edge list, and answers
 * the questions characters ask of it: the shortest route between two nodes, the nearest node, edge
 * or point to a position, and the subgraph spanned by a list of ids. Positions live only in the
 * node map; edges hold ids and look positions up through getNode, which throws for an id never
 * added. A subgraph is a new Path built from this one, so later additions to either don't reach
 * the other. findRoute walks every edge from either end.
 */
package paths

import rs.lib.mp.math.Vector2
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The route graph that characters walk: nodes with world positions (x, z) and undirected edges.
 */
class Path {
    class Node(val id: Int, val position: Vector2) {
        val point get() = position
        @JvmName("positionOf")
        fun getPosition() = position
        fun position() = position
        val pos get() = position
        fun toVector() = position
        fun location() = position
        @JvmName("pointOf")
        fun getPoint() = position
    }

    class Edge(val nodeA: Int, val nodeB: Int) {
        val a get() = nodeA
        val b get() = nodeB
    }

    /**
     * LinkedHashMap keeps nodes in insertion order, which decides ties in nearestNode; adding an
     * id again replaces its node in place.
     */
    private val nodes = LinkedHashMap<Int, Node>()
    /**
     * Edges are not checked for duplicates or unknown ids; an edge to a missing id makes getNode
     * throw once a route or projection reaches it.
     */
    private val edges = ArrayList<Edge>()

    /** The number of edges. */
    val size get() = edges.size

    fun addNode(id: Int, position: Vector2) { nodes[id] = Node(id, position) }
    fun addEdge(a: Int, b: Int) { edges.add(Edge(a, b)) }
    fun getEdge(i: Int): Edge? = edges.getOrNull(i)
    fun getNode(id: Int): Node = nodes[id] ?: throw NoSuchElementException("No node $id")
    fun nodeAt(id: Int) = getNode(id)
    fun node(id: Int) = getNode(id)
    fun getNodeAt(id: Int) = getNode(id)
    fun getPoint(id: Int) = getNode(id)
    fun getNodes(): Map<Int, Node> = nodes
    fun getPosition(id: Int): Vector2 = getNode(id).position
    fun hasNodes(ids: List<Int>) = ids.all { it in nodes }

    /** The nodes of the list, and the edges between them. */
    fun createSubgraph(ids: List<Int>): Path {
        val sub = Path()
        // Ids not in this graph are dropped, and an edge is kept only when both its ends are in
        // the list.
        ids.filter { it in nodes }.forEach { sub.addNode(it, getNode(it).position) }
        edges.filter { it.nodeA in ids && it.nodeB in ids }.forEach { sub.addEdge(it.nodeA, it.nodeB) }
        return sub
    }
    fun createRouteGraph(ids: List<Int>) = createSubgraph(ids)
    fun create(ids: List<Int>) = createSubgraph(ids)
    fun route(ids: List<Int>) = createSubgraph(ids)
    fun random(ids: List<Int>) = createSubgraph(ids)

    /** The shortest route from one node to another, both included; empty when none leads there. */
    fun findRoute(from: Int, to: Int): List<Int> {
        // Dijkstra with a linear scan of the open set and of all edges per settled node. With
        // edges 0–1 of length 10, 1–2 of length 10 and 0–2 of length 25, reaching 2 through 1
        // costs 20 < 25, so prev[2] = 1 and the route is [0, 1, 2].
        if (from !in nodes || to !in nodes) return emptyList()
        val dist = HashMap<Int, Float>().apply { put(from, 0f) }
        val prev = HashMap<Int, Int>()
        val open = mutableSetOf(from)
        while (open.isNotEmpty()) {
            val cur = open.minBy { dist.getValue(it) }
            open.remove(cur)
            // Stopping when `to` is taken from the open set is enough, since edge lengths are
            // never negative and its distance is final then.
            if (cur == to) break
            for (e in edges) {
                val next = when (cur) {
                    e.nodeA -> e.nodeB
                    e.nodeB -> e.nodeA
                    else -> continue
                }
                val d = dist.getValue(cur) + getNode(cur).position.sub(getNode(next).position).length()
                if (d < (dist[next] ?: Float.MAX_VALUE)) {
                    dist[next] = d
                    prev[next] = cur
                    open.add(next)
                }
            }
        }
        if (to !in dist) return emptyList()
        // Follows prev back from `to` until `from`, which has no entry, then reverses; from == to
        // gives [from].
        return generateSequence(to) { prev[it] }.toList().reversed()
    }

    fun findNearestEdge(p: Vector2): Edge? = edges.minByOrNull { distanceToEdge(p, it) }

    /**
     * minBy throws NoSuchElementException on a graph with no nodes.
     */
    fun nearestNode(p: Vector2): Int = nodes.values.minBy { it.position.sub(p).length() }.id
    fun findClosestNode(p: Vector2, ids: List<Int>) = createSubgraph(ids).nearestNode(p)
    /** The position of the node nearest to p. */
    fun project(p: Vector2) = getNode(nearestNode(p)).position

    /** The point of the edges nearest to p. */
    fun nearest(p: Vector2): Vector2 = edges.map { e ->
        val a = getPosition(e.nodeA)
        val ab = getPosition(e.nodeB).sub(a)
        // t is where p projects along the edge, clamped to the segment; the 1e-6 floor keeps a
        // zero-length edge from dividing by zero, giving its start point.
        val t = (p.sub(a).x * ab.x + p.sub(a).y * ab.y) / max(ab.x * ab.x + ab.y * ab.y, 1e-6f)
        a.add(ab.mul(t.coerceIn(0f, 1f)))
    }.minBy { it.sub(p).length() }

    /** The route from the node nearest to p to the node to. */
    fun findPath(from: Vector2, to: Int) = findRoute(nearestNode(from), to)

    fun snapToRoute(p: Vector2) = getPointAt(p)

    /** The point of the graph nearest to p. */
    fun getPointAt(p: Vector2): Vector2 {
        // With no edges, p comes back unchanged as a copy. For a = (0, 0), b = (10, 0) and p = (4,
        // 3), t = 40 / 100 = 0.4 and the result is (4, 0).
        val edge = findNearestEdge(p) ?: return p.copy()
        val a = getNode(edge.nodeA).position
        val ab = getNode(edge.nodeB).position.sub(a)
        val ap = p.sub(a)
        return a.add(ab.mul(((ap.x * ab.x + ap.y * ab.y) / (ab.x * ab.x + ab.y * ab.y)).coerceIn(0f, 1f)))
    }
    fun getClosestPoint(p: Vector2) = getPointAt(p)

    private fun distanceToEdge(p: Vector2, e: Edge): Float {
        val a = getNode(e.nodeA).position
        val ab = getNode(e.nodeB).position.sub(a)
        val ap = p.sub(a)
        val len2 = ab.x * ab.x + ab.y * ab.y
        // A zero-length edge has t = 0, so the distance is to its single point.
        val t = if (len2 > 0f) ((ap.x * ab.x + ap.y * ab.y) / len2).coerceIn(0f, 1f) else 0f
        val d = ap.sub(ab.mul(t))
        return sqrt(d.x * d.x + d.y * d.y)
    }
}

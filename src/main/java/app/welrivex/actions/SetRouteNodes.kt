package app.welrivex.actions

/**
 * Puts the route to a node at the front of the queue; with `withOffset` the last move keeps the
 * offset that a SetOffset gave. Given several nodes, it walks through them in order, each route
 * found when the node before is reached.
 */
open class SetRouteNodes(private val nodeId: Int, private val withOffset: Boolean) : Action() {
    private var next = listOf<Int>()

    /**
     * The array must hold at least one node, or nodes[0] throws.
     */
    constructor(nodes: IntArray, withOffset: Boolean) : this(nodes[0], withOffset) {
        next = nodes.drop(1)
    }

    override val label: String = "setRouteNodes($nodeId, $withOffset)"

    override fun begin() {
        // The later nodes go in first, and the route to nodeId is then put in front of them. For
        // [2, 34, 8] the order is: the moves to 2, then SetRouteNodes(34), then SetRouteNodes(8).
        stage.cmdQueue.addAll(0, next.map { SetRouteNodes(it, withOffset) })
        // Only the last move keeps the offset. Every move before it is a plain MOVE.
        val last = if (withOffset) MoveAction.MoveType.MOVE_OFFSET else MoveAction.MoveType.MOVE
        stage.addRouteToNode(nodeId, MoveAction.MoveType.MOVE, last, true)
        switchToThinking()
    }
}

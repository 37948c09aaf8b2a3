package app.welrivex.actions

import app.welrivex.actions.MoveAction

/**
 * Puts the route to a node at the front of the queue; with `withOffset` the last move keeps the
 * offset that a SetOffset gave.
 */
class SetRouteNodes(private val nodeId: Int, private val withOffset: Boolean) : Action() {
    override val label: String = "setRouteNodes($nodeId, $withOffset)"

    override fun begin() {
        val last = if (withOffset) MoveAction.MoveType.MOVE_OFFSET else MoveAction.MoveType.MOVE
        stage.addRouteToNode(nodeId, MoveAction.MoveType.MOVE, last, true)
        switchToThinking()
    }
}

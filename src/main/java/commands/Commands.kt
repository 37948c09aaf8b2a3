package commands

import app.welrivex.actions.Action

/** Turns the character to a side: 1 left, 2 right. */
class SetCardinalAction(private val direction: Int) : Action() {
    override val label: String = "setCardinal($direction)"

    override fun begin() {
        // updateDirection applies the new side to the actor. Setting the field alone would not.
        stage.direction = direction
        stage.updateDirection()
        switchToThinking()
    }
}

/** Locks or unlocks the character's facing. */
class SetFlagAction(private val locked: Boolean) : Action() {
    override val label: String = "setFlag($locked)"

    override fun begin() {
        // SetCardinalAction is not checked against this flag: it sets direction either way.
        stage.isDirectionLocked = locked
        switchToThinking()
    }
}

/** Puts the character on a node of its route graph. */
class SetPositionAction(private val nodeId: Int) : Action() {
    override val label: String = "setPosition($nodeId)"

    override fun begin() {
        // The actor stands at the node moved by originOffset. It is placed directly, without
        // walking.
        stage.actor.setWorldPositionXZ(stage.path.getNode(nodeId).position.add(stage.originOffset))
        switchToThinking()
    }
}

/** Runs (true) or walks (false). */
class SetSpeedAction(private val run: Boolean) : Action() {
    override val label: String = "setSpeed($run)"

    override fun begin() {
        if (run) stage.setRunMode() else stage.setWalkMode()
        switchToThinking()
    }
}

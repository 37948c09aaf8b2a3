package app.welrivex.actions

/**
 * Synchronisation point: agents wait until every observer has reached a Barrier.
 */
class Barrier : Action() {
    override fun begin() {}

    override fun update2(deltaTime: Float) {
        // stall until every observer has reached a barrier
        for (agent in stage.observers) {
            // Any observer not yet at a Barrier makes the whole group wait another frame.
            if (agent.currentCmdType != Barrier::class) return
        }

        // release all other agents
        for (agent in stage.observers) {
            // The releasing agent skips itself; it advances through switchToThinking.
            if (agent != stage) agent.advanceCommand()
        }

        switchToThinking()
    }

    override val label: String
        get() = "Barrier"
}

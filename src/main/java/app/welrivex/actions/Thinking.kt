package app.welrivex.actions

/**
 * An idle action that advances the agent to its next command.
 */
open class Thinking : Action() {
    override val label: String = "thinking"

    override fun update2(deltaTime: Float) {}

    override fun begin() {
        // On an empty queue the pending callback or onReset may refill it; if it is still empty
        // the actor stays in Thinking.
        if (stage.cmdQueue.isEmpty()) {
            val f = stage.pendingCallback
            if (f != null) {
                f(stage)
            } else {
                stage.initialize()
            }
            if (stage.cmdQueue.isEmpty()) {
                return
            }
        }
        // If the current stage is waiting at the barrier, don't advance the command.
        if (stage.currentCmdType != Barrier::class)
            stage.advanceCommand()
    }
}

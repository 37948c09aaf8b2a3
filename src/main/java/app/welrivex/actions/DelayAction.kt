package app.welrivex.actions

import rs.lib.mp.math.Vector2

/**
 * Stands still for the given milliseconds, braking any motion left, then hands back to Thinking.
 */
open class DelayTask(private val ms: Int) : Action() {
    private var elapsed = 0f

    override val label: String
        get() = "delay($ms)"

    override fun begin() {
        // Reset, so that a reused action waits its full time again.
        elapsed = 0f
    }

    override fun update2(deltaTime: Float) {
        // Brakes toward zero velocity with strength 6 on every frame of the wait.
        stage.applyForce(Vector2(0f), 6f, deltaTime)
        // deltaTime is in seconds. At 60 frames a second, PauseAction's 500 ms ends on the 30th
        // frame.
        elapsed += deltaTime * 1000f
        if (elapsed >= ms) switchToThinking()
    }
}

open class WaitAction(ms: Int) : DelayTask(ms)

/** A short stop between two moves. */
class PauseAction : DelayTask(500)

/** Walks the route to a node (2 is by the house, 34 the bench): the scenes' step to a place. */
class DelayAction(nodeId: Int) : SetRouteNodes(nodeId, false)

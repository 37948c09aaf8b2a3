package app.welrivex.actions

import rs.lib.mp.math.Vector2

/**
 * Stands still for the given milliseconds, braking any motion left, then hands back to Thinking.
 */
open class DelayAction(private val ms: Int) : Action() {
    private var elapsed = 0f

    override val label: String
        get() = "delay($ms)"

    override fun begin() {
        elapsed = 0f
    }

    override fun update2(deltaTime: Float) {
        stage.applyForce(Vector2(0f), 6f, deltaTime)
        elapsed += deltaTime * 1000f
        if (elapsed >= ms) switchToThinking()
    }
}

class DelayTask(ms: Int) : DelayAction(ms)

class WaitAction(ms: Int) : DelayAction(ms)

/** A short stop between two moves. */
class PauseAction : DelayAction(500)

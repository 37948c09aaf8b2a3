package app.welrivex.actions

import rs.lib.mp.math.Vector2

/**
 * Stands and plays the idle clip: once, or, when held, until a command is queued.
 */
open class IdleAction(private val hold: Boolean = false) : Action() {
    override val label: String
        get() = "idle(hold=$hold)"

    override fun begin() {
        stage.playAnimation(0, "idle/default", hold)
    }

    override fun update2(deltaTime: Float) {
        stage.applyForce(Vector2(0f), 6f, deltaTime)
        // When held, the action waits for any queued command. Otherwise it ends once the track-0
        // clip completes, or at once when track 0 has no entry.
        val done = if (hold) stage.cmdQueue.isNotEmpty() else stage.trackEntries[0]?.isComplete != false
        if (done) switchToThinking()
    }
}

/** Idles until released by a queued command. */
class IdleTask : IdleAction(true)

/** Brakes until the character stands still. */
class StopAction : Action() {
    override val label: String = "stop"

    override fun begin() {}

    override fun update2(deltaTime: Float) {
        stage.applyForce(Vector2(0f), 6f, deltaTime)
        // Only the x and z speed count, and it must fall below 1. Vertical speed is ignored.
        if (Vector2(stage.velocity.x, stage.velocity.z).length() < 1f) switchToThinking()
    }
}

/** Stops at once and loops the idle clip while the next commands run on top of it. */
class StartIdle : Action() {
    override val label: String = "startIdle"

    override fun begin() {
        // Stops dead rather than braking over frames like StopAction.
        stage.velocity.set(0f, 0f, 0f)
        stage.playAnimation(0, "idle/default")
        switchToThinking()
    }
}

/** Clears every track back to the setup pose. */
open class ResetPose : Action() {
    override val label: String = "resetPose"

    override fun begin() {
        // Clears all tracks, not only track 0.
        stage.clearTracks()
        switchToThinking()
    }
}

/** Ends an idle that StartIdle began. */
class StopIdle : ResetPose()

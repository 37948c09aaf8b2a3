package app.welrivex.actions

import rs.lib.mp.script.Script

/**
 * Rests while a script plays on the character. Blocking, it hands back to Thinking when the script
 * ends; otherwise the callback says what comes next. With no script it hands back at once.
 */
class RestAction(private val script: Script? = null) : Action() {
    private var blocking = true
    private var callback: (RestAction) -> Unit = {}

    /** Set when the rest ended by cancel() rather than by the script finishing. */
    var cancelled = false
        private set

    override val label: String = "rest"

    fun setBlocking(b: Boolean) { blocking = b }

    fun setCallback(f: (RestAction) -> Unit) { callback = f }

    override fun begin() {
        // With no script, the callback is never called.
        val s = script ?: return switchToThinking()
        // The listener is added before start(), so an end during start() is still heard.
        s.events.add {
            callback(this)
            // When not blocking, the action stays on, and the callback must move the character on.
            if (blocking) switchToThinking()
        }
        s.start()
    }

    /** Stops the script; the callback hears it as cancelled. */
    fun cancel() {
        // Set before the callback, which can then tell a cancel from a normal end.
        cancelled = true
        script?.cancel()
        callback(this)
    }
}

package app.welrivex.actions

/**
 * Sets the character running, as when rain sends it home or a chase begins, and hands back at once;
 * the scene it may be given is the one that runs.
 */
class RainEffect(private val scene: Any? = null) : Action() {
    override val label: String = "run"

    override fun begin() {
        // Only the speed mode changes. No route or clip is set.
        stage.setRunMode()
        switchToThinking()
    }
}

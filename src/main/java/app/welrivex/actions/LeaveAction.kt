package app.welrivex.actions

/**
 * Leaves the scene: the character's script finishes, so the character disappears.
 */
class LeaveAction : Action() {
    override val label: String = "leave"

    override fun begin() {
        // The only action here that never hands back to Thinking. Finishing the script ends it
        // instead.
        stage.finish()
    }
}

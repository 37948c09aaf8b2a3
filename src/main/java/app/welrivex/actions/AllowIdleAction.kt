package app.welrivex.actions

/** Marks whether the character may idle (in its markers), and hands back at once. */
class AllowIdleAction(private val allow: Boolean) : Action() {
    override val label: String = "allowIdle($allow)"

    override fun begin() {
        // The mark is keyed by this class itself, so any check for it must use
        // AllowIdleAction::class.
        if (allow) stage.markers.add(AllowIdleAction::class) else stage.markers.remove(AllowIdleAction::class)
        switchToThinking()
    }
}

package behaviors

/**
 * A behavior that a character runs beside its commands: started when set, ticked every frame,
 * disposed when the character finishes.
 */
interface Behavior {
    /**
     * Called once when the behavior is set, before its first tick.
     */
    fun start()
    fun tick()
    fun dispose()
}

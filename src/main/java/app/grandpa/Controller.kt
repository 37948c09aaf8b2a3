package app.grandpa

/**
 * Grandpa's brain as his scenes and the horse see it.
 */
interface Controller {
    val season: String
    var busy: Boolean

    fun scheduleIdle()

    /**
     * Callers may leave direction out; it is then 0.
     */
    fun playAnimation(animation: String, direction: Int = 0)
}

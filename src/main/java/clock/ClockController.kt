package clock

import landscape.LandscapeView
import rs.core.p
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.floor

/**
 * Moves the clock's hour and minute hands to the landscape time of the view the clock is shown on.
 */
class ClockController(private val stage: LandscapeView, private val container: DisplayObjectContainer) {
    private var disposed = false
    private var shown = ""

    /** Sets the hands to the current minute: the hour hand turns 0.5° a minute, the minute hand 6°. */
    fun update() {
        // After dispose() the hands stay where they were.
        if (disposed) return
        // Partial minutes are dropped. Hour 14.5 gives 870 minutes, which puts the hour hand at
        // (870 % 720) × 0.5 = 75° and the minute hand at 30 × 6 = 180°.
        val minutes = floor(stage.context.hour * 60f).toInt()
        val hourAngle = (minutes % 720) * 0.5f
        val minuteAngle = (minutes % 60) * 6f
        // A hand missing from the container is skipped.
        container.getChildByName("hour_handle")?.rotation = Math.toRadians(hourAngle.toDouble()).toFloat()
        container.getChildByName("minute_handle")?.rotation = Math.toRadians(minuteAngle.toDouble()).toFloat()
        val now = "%02d:%02d, hour hand %.1f°, minute hand %.1f°".format(minutes / 60, minutes % 60, hourAngle, minuteAngle)
        // Logs only when the text changes, so at most once per landscape minute.
        if (now != shown) p("clock: $now").also { shown = now }
    }

    fun setVisible(visible: Boolean) {
        container.visible = visible
    }

    fun dispose() {
        disposed = true
    }
}

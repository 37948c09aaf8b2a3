package time

import platform.Ticker
import rs.lib.mp.event.Signal

/**
 * Fires its dispatcher every `delay` ms of the simulated clock once started; the listeners may
 * change the phase and the delay for the next tick.
 */
class Timer(private var delay: Long) {
    var phase = ""
        private set
    val dispatcher = Signal<Timer>()
    private var elapsed = 0L
    /**
     * elapsed resets to 0 rather than by delay, so overshoot is lost. With delay 100 and 60 ms
     * ticks, it fires at 120 and then at 240.
     */
    private val tick: (Long) -> Unit = { ms ->
        elapsed += ms
        if (elapsed >= delay) {
            elapsed = 0L
            // A setDelay made by a listener applies from the next tick.
            dispatcher(this)
        }
    }

    fun setPhase(p: String) { phase = p }
    fun setDelay(ms: Long) { delay = ms }

    fun start() {
        // Removing first keeps a second start() from registering the tick twice. It also restarts
        // the count.
        Ticker.remove(tick)
        elapsed = 0L
        Ticker.add(tick)
    }
}

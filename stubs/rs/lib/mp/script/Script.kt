// Stand-in for the landscape engine: a script that the ticker runs until it finishes.
package rs.lib.mp.script

import platform.Ticker

open class Script {
    /** Called once when the script finishes. */
    val events = mutableListOf<() -> Unit>()
    var isStarted = false
        private set
    var isFinished = false
        private set
    @get:JvmName("isRunningNow")
    val isRunning get() = isStarted
    private val tick: (Long) -> Unit = { if (isStarted) doTick(it) }

    fun start() {
        if (isStarted) return
        isStarted = true
        isFinished = false
        Ticker.add(tick)
        doStart()
    }

    fun finish() {
        if (!isStarted) return
        isStarted = false
        isFinished = true
        Ticker.remove(tick)
        doFinish()
        events.toList().forEach { it() }
    }

    /** Finishes without telling the listeners in events. */
    fun cancel() {
        events.clear()
        finish()
    }

    protected open fun doStart() {}
    protected open fun doTick(delta: Long) {}
    protected open fun doFinish() {}

    /** Told when a script that an actor script started finishes. */
    interface Callback {
        fun onFinish(s: Script)
    }
}

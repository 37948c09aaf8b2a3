// Stand-in for the landscape engine: the platform's simulated clock, main thread and random source.
package platform

import kotlin.random.Random

object Platform {
    /** Simulated milliseconds since the start; only Ticker.advance moves it. */
    internal var clock = 0L
    var random: Random = Random(0)
    private val mainThread = MainThread()

    fun getTime(): Long = clock
    fun getMainThread(): MainThread? = mainThread

    class MainThread {
        private val tasks = mutableListOf<Pair<Long, () -> Unit>>()

        /** Everything runs on this thread in the stand-in, so the check always passes. */
        fun checkThread() {}

        fun post(fn: () -> Unit) = schedule(fn, 0L)

        fun schedule(fn: () -> Unit, ms: Long) {
            tasks.add(clock + ms to fn)
        }

        internal fun clear() = tasks.clear()

        internal fun runDue() {
            val due = tasks.filter { it.first <= clock }
            tasks.removeAll(due)
            due.forEach { it.second() }
        }
    }
}

/** Drives everything that runs per frame: scheduled calls, scripts, timers and spine objects. */
object Ticker {
    private val listeners = mutableListOf<(Long) -> Unit>()

    fun add(f: (Long) -> Unit) { listeners.add(f) }
    fun remove(f: (Long) -> Unit) { listeners.remove(f) }
    fun has(f: (Long) -> Unit) = f in listeners

    fun advance(ms: Long) {
        Platform.clock += ms
        Platform.getMainThread()?.runDue()
        listeners.toList().forEach { if (it in listeners) it(ms) }
    }

    /** Forgets every listener and restarts the clock, for a new run in the same process. */
    fun reset(seed: Long) {
        listeners.clear()
        Platform.getMainThread()?.clear()
        Platform.clock = 0L
        Platform.random = Random(seed)
    }
}

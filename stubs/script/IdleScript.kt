// Stand-in for the landscape engine: a script that only waits.
package script

import rs.lib.mp.script.Script

/** Waits the given milliseconds of the ticker's time, then finishes. */
class IdleScript(private val ms: Long) : Script() {
    private var elapsed = 0L

    constructor(ms: Int) : this(ms.toLong())

    /** The stand-in runs every script on its one ticker. */
    fun setTicker(ticker: platform.Ticker) {}

    override fun doStart() {
        elapsed = 0L
    }

    override fun doTick(delta: Long) {
        elapsed += delta
        if (elapsed >= ms) finish()
    }
}

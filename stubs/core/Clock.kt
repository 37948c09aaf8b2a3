// Stand-in for the landscape engine: the clock, reading the simulated time.
package core

import platform.Platform

object Clock {
    /** Milliseconds of simulated time. */
    fun now(): Long = Platform.getTime()

    /** The host pauses the landscape's time with the debug freeze. */
    fun isPaused() = platform.Debug.isFrozen

    /** The main thread, which runs scheduled calls at the start of a later frame. */
    val thread get() = Platform.getMainThread()
}

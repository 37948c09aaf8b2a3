// Stand-in for the landscape engine: the error logger, writing to the log with the simulated time.
package logging

import rs.core.severe

object Log {
    val logger = Logger()

    class Logger {
        fun error(t: Throwable) = severe(t.toString())
    }
}

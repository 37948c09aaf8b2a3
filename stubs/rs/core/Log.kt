// Stand-in for the landscape engine: logging, each line stamped with the simulated time.
package rs.core

import platform.Platform

var logSink: (String) -> Unit = ::println

fun p(message: String) {
    logSink("[%8.2f] %s".format(Platform.getTime() / 1000.0, message))
}

fun severe(message: String) = p("SEVERE $message")

// Stand-in for the landscape engine: the debug flags.
package platform

object Debug {
    var enabled = false
    val isDebug get() = enabled
    var verbose = false
    /** Holds the brains: they pick nothing new. */
    var isFrozen = false
    val disabled get() = isFrozen
    /** Leaves out the extra light effects (glows, glares). */
    var simpleLighting = false
}

// Stand-in for the landscape engine: the debug flags.
package platform

object Debug {
    var enabled = false
    var verbose = false
    /** Holds the brains: they pick nothing new. */
    var isFrozen = false
    /** Leaves out the extra light effects (glows, glares). */
    var simpleLighting = false
}

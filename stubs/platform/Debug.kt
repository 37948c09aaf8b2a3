// Stand-in for the landscape engine: the debug flags.
package platform

object Debug {
    var enabled = false
    var verbose = false
}

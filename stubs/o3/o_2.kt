// Stand-in for the landscape engine: a helper for a row of route nodes listed left to right.
package o3

object o_2 {
    /** The row's first node, whose depth stands for the row's. */
    fun V(nodes: List<Int>): Int = nodes.first()
}

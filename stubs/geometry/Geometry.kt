// Stand-in for the landscape engine: geometry helpers.
package geometry

import kotlin.math.sqrt

object Geometry {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))
}

// Stand-in for the landscape engine: geometry helpers.
package geometry

import kotlin.math.sqrt

object Geometry {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

    /** v mapped from a0..a1 onto b0..b1, linearly and unclamped. */
    fun mapRange(v: Float, a0: Float, a1: Float, b0: Float, b1: Float) = b0 + (v - a0) / (a1 - a0) * (b1 - b0)
}

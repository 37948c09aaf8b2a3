// Stand-in for the landscape engine: math helpers.
package rs.lib.mp.math

object MathUtil {
    fun smoothStep(x: Float, e0: Float, e1: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Direction 1 (left) gives -1, 2 (right) gives 1. */
    fun toSign(direction: Int): Int = if (direction == 2) 1 else -1

    fun flip(direction: Int): Int = if (direction == 2) 1 else 2
}

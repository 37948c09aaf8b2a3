// Stand-in for the landscape engine: math helpers.
package rs.lib.mp.math

object MathUtil {
    fun smoothStep(x: Float, e0: Float, e1: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Direction 1 (left) gives -1, 2 (right) gives 1. */
    fun toSign(direction: Int): Int = if (direction == 2) 1 else -1
    fun sign(direction: Int) = toSign(direction)
    fun directionSign(direction: Int) = toSign(direction)
    fun direction(direction: Int) = toSign(direction)

    /** Where v lies between a (0) and b (1). */
    fun normalize(v: Float, a: Float, b: Float): Float = (v - a) / (b - a)

    /** A sign above 0 gives direction 2 (right), otherwise 1 (left). */
    fun toFacing(sign: Int): Int = if (sign > 0) 2 else 1
    fun facingOf(sign: Int) = toFacing(sign)

    fun flip(direction: Int): Int = if (direction == 2) 1 else 2
    fun floor(v: Float) = kotlin.math.floor(v).toInt()
    fun reverse(direction: Int) = flip(direction)
    fun opposite(direction: Int) = flip(direction)
}

// Stand-in for the landscape engine: easing helpers.
package math

object Easing {
    /** Where x lies from a to b, as 0 to 1 (a may exceed b). */
    fun map(x: Float, a: Float, b: Float): Float = ((x - a) / (b - a)).coerceIn(0f, 1f)
    fun progressBetween(a: Float, b: Float, x: Float) = map(x, a, b)
    /** x clamped to 0..1. */
    fun joinTo0To1(x: Float) = map(x, 0f, 1f)
    /** The same as map(x, a, b), with the end b given before the start a. */
    fun linearStep(x: Float, b: Float, a: Float) = map(x, a, b)
    fun smoothStep(e0: Float, e1: Float, x: Float) = rs.lib.mp.math.MathUtil.smoothStep(x, e0, e1)
    fun ramp(x: Float, a: Float, b: Float) = map(x, a, b)

    /** Moves cur toward target by rate times dt of the way (all of it at most). */
    fun towards(cur: Float, target: Float, rate: Float, dt: Float) = cur + (target - cur) * (rate * dt).coerceAtMost(1f)
}

// Stand-in for the landscape engine: easing helpers.
package math

object Easing {
    /** Where x lies from a to b, as 0 to 1 (a may exceed b). */
    fun map(x: Float, a: Float, b: Float): Float = ((x - a) / (b - a)).coerceIn(0f, 1f)

    /** Moves cur toward target by rate times dt of the way (all of it at most). */
    fun towards(cur: Float, target: Float, rate: Float, dt: Float) = cur + (target - cur) * (rate * dt).coerceAtMost(1f)
}

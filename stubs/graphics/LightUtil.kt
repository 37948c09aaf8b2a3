// Stand-in for the landscape engine: helpers for lights that the characters carry.
package graphics

import kotlin.math.sin

object LightUtil {
    /** A flame's brightness at time t: 1 give or take amp, wavering about freq times a second. */
    fun flicker(t: Float, freq: Float, amp: Float) =
        1f + amp * (sin(t * freq * 6.2831855f) * 0.6f + sin(t * freq * 2.3f) * 0.4f)
    fun ramp(t: Float, freq: Float, amp: Float) = flicker(t, freq, amp)

    /** How far a lit look is pulled back to the plain one: fully in daylight, hardly at night. */
    fun mixFactor(ambient: Float) = ambient.coerceIn(0f, 1f)
}

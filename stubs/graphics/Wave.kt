// Stand-in for the landscape engine: periodic signals.
package graphics

import kotlin.math.cos

object Wave {
    /** Swings from 1 - amp to 1 and back, turning rate radians per unit of t. */
    fun pulse(t: Float, rate: Float, amp: Float) = 1f - amp * (0.5f + 0.5f * cos(t * rate))
}

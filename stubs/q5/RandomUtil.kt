// Stand-in for the landscape engine: random helpers, drawing from the platform's seeded random source.
package q5

import platform.Platform

object RandomUtil {
    fun <T> pick(a: Array<T>): T = a[Platform.random.nextInt(a.size)]
    /** A whole number from [from] to [to], both included. */
    fun randomInt(from: Int, to: Int) = Platform.random.nextInt(from, to + 1)
    fun nextFloat() = Platform.random.nextFloat()
    /** A number from [from] to [to]. */
    fun nextFloat(from: Float, to: Float) = from + Platform.random.nextFloat() * (to - from)
    fun range(from: Float, to: Float) = nextFloat(from, to)
    fun randomRange(from: Float, to: Float) = nextFloat(from, to)
    /** A random source of its own, seeded with seed. */
    fun create(seed: Long) = kotlin.random.Random(seed)
}

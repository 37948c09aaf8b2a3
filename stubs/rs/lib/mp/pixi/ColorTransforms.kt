// Stand-in for the landscape engine: operations on colour transforms, each giving a new one.
package rs.lib.mp.pixi

import rs.lib.mp.math.Color4

object ColorTransforms {
    val instance get() = this
    /** The landscape's tints: base for all its art, light for what is lit at night (identity here). */
    var baseTransform = ColorTransform()
    var lightTransform = ColorTransform()

    fun copy(ct: ColorTransform) = ColorTransform(ct.values.copyOf())
    fun ofAlpha(alpha: Float) = ColorTransform.create(alpha)

    /** From a (t = 0) to b (t = 1). */
    fun interpolate(a: ColorTransform, b: ColorTransform, t: Float) =
        ColorTransform(FloatArray(20) { a.values[it] + (b.values[it] - a.values[it]) * t })

    /** Each channel's row scaled by the colour's component. */
    fun multiply(ct: ColorTransform, c: Color4) =
        ColorTransform(FloatArray(20) { ct.values[it] * c.toArray()[it / 5] })

    /** The colour, weighed by its alpha, added to the red, green and blue offsets. */
    fun tint(ct: ColorTransform, c: Color4) =
        copy(ct).also { for (i in 0 until 3) it[i * 5 + 4] += c.toArray()[i] * c.a }
}

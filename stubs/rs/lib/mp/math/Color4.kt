// Stand-in for the landscape engine: an RGBA colour.
package rs.lib.mp.math

data class Color4(val r: Float, val g: Float, val b: Float, val a: Float) {
    constructor(rgb: Vector3, a: Float) : this(rgb.x, rgb.y, rgb.z, a)

    fun toArray() = floatArrayOf(r, g, b, a)
    fun getValues() = toArray()
    val rgba get() = toArray()
}

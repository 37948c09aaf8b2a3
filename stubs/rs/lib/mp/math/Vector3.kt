// Stand-in for the landscape engine: a 3D vector whose components live in one FloatArray.
package rs.lib.mp.math

import kotlin.math.sqrt

class Vector3(val values: FloatArray) {
    constructor(v: Float) : this(v, v, v)
    constructor(x: Float, y: Float, z: Float) : this(floatArrayOf(x, y, z))

    var x: Float
        get() = values[0]
        set(v) { values[0] = v }
    var y: Float
        get() = values[1]
        set(v) { values[1] = v }
    var z: Float
        get() = values[2]
        set(v) { values[2] = v }

    operator fun get(i: Int) = values[i]
    operator fun times(f: Float) = Vector3(x * f, y * f, z * f)
    fun toArray() = values
    fun values() = values
    fun components() = values
    val components get() = values
    @JvmName("componentsOf")
    fun getComponents() = values
    val xyz get() = values
    fun set(x: Float, y: Float, z: Float) { this.x = x; this.y = y; this.z = z }
    /** Sets the planar part (x, z) from v, with no height. */
    fun set(v: Vector2) = set(v.x, 0f, v.y)
    fun setTo(v: Vector2) = set(v)
    fun length() = sqrt(x * x + y * y + z * z)
}

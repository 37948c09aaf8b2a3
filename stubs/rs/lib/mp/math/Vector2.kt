// Stand-in for the landscape engine: a 2D vector whose components live in one FloatArray.
package rs.lib.mp.math

import platform.Platform
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Vector2(val values: FloatArray) {
    constructor() : this(0f, 0f)
    constructor(v: Float) : this(v, v)
    constructor(x: Float, y: Float) : this(floatArrayOf(x, y))

    var x: Float
        get() = values[0]
        set(v) { values[0] = v }
    var y: Float
        get() = values[1]
        set(v) { values[1] = v }

    operator fun get(i: Int) = values[i]
    fun toArray() = values
    val array get() = values
    fun coords() = values
    fun values() = values
    val coords get() = values
    val xy get() = values
    @JvmName("valuesOf")
    fun getValues() = values
    /** The vector from this point to v. */
    fun between(v: Vector2) = v.sub(this)
    fun scaledBy(f: Float) = mul(f)
    fun scaled(f: Float) = mul(f)
    @JvmName("coordsOf")
    fun getCoords() = values
    fun getCoordinates() = values
    operator fun set(i: Int, v: Float) { values[i] = v }
    fun set(x: Float, y: Float) { this.x = x; this.y = y }
    fun copy() = Vector2(x, y)
    fun add(v: Vector2) = Vector2(x + v.x, y + v.y)
    fun sub(v: Vector2) = Vector2(x - v.x, y - v.y)
    fun diff(v: Vector2) = sub(v)
    fun mul(f: Float) = Vector2(x * f, y * f)
    fun scale(f: Float) = mul(f)
    /** Turned by the angle in degrees. */
    fun rotate(deg: Float): Vector2 {
        val a = deg * 0.017453292f
        return Vector2(x * cos(a) - y * sin(a), x * sin(a) + y * cos(a))
    }
    operator fun plus(v: Vector2) = add(v)
    operator fun minus(v: Vector2) = sub(v)
    operator fun times(f: Float) = mul(f)
    operator fun times(v: Vector2) = Vector2(x * v.x, y * v.y)
    operator fun div(f: Float) = Vector2(x / f, y / f)
    operator fun unaryMinus() = Vector2(-x, -y)
    fun length() = sqrt(x * x + y * y)
    fun normalized(): Vector2 = copy().also { it.normalize() }
    fun setLength(l: Float) { normalize(); set(x * l, y * l) }
    fun normalize() {
        val l = length()
        if (l > 0f) set(x / l, y / l)
    }
    fun limitLength(max: Float): Vector2 {
        val l = length()
        if (l > max) set(x * max / l, y * max / l)
        return this
    }

    override fun toString() = "(%.1f, %.1f)".format(x, y)

    companion object {
        /** A vector of the given length in a random direction. */
        fun ofRandom(length: Float): Vector2 {
            val a = Platform.random.nextFloat() * 6.2831855f
            return Vector2(cos(a) * length, sin(a) * length)
        }
        fun fromLength(length: Float) = ofRandom(length)
    }
}

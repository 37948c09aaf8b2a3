// Stand-in for the landscape engine: a colour transform (4x5 matrix), identity by default.
package rs.lib.mp.pixi

class ColorTransform(val values: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)) {
    operator fun get(i: Int) = values[i]
    operator fun set(i: Int, v: Float) { values[i] = v }

    companion object {
        /** The identity with the given alpha. */
        fun create(alpha: Float) = ColorTransform().also { it[18] = alpha }
    }
}

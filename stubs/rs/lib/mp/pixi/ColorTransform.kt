// Stand-in for the landscape engine: a colour transform (4x5 matrix), identity by default.
package rs.lib.mp.pixi

class ColorTransform(val values: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f))

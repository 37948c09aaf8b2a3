// Stand-in for the landscape engine: an RGBA colour.
package rs.lib.mp.math

data class Color4(val r: Float, val g: Float, val b: Float, val a: Float)

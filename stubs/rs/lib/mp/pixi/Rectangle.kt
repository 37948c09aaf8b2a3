// Stand-in for the landscape engine: a rectangle.
package rs.lib.mp.pixi

class Rectangle(val x: Float, val y: Float, val width: Float, val height: Float) {
    fun contains(px: Float, py: Float) = px in x..x + width && py in y..y + height
    override fun toString() = "(%.1f, %.1f, %.1f x %.1f)".format(x, y, width, height)
}

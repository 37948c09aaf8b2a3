// Stand-in for the landscape engine: a curve through points, linear between them, flat beyond the ends.
package curve

class CurvePoint(val x: Float, val y: Float)

class Curve(private val points: Array<CurvePoint>) {
    fun evaluate(x: Float): Float {
        if (x <= points.first().x) return points.first().y
        val i = points.indexOfFirst { it.x >= x }
        if (i < 0) return points.last().y
        val a = points[i - 1]
        val b = points[i]
        return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
    }
}

// Stand-in for the landscape engine: display tree helpers and the tap event.
package rs.lib.mp.pixi

import rs.lib.mp.math.Vector2

object PixiUtil {
    /** Writes the object's width and height into [out]. */
    fun getBounds(o: DisplayObject, out: Vector2) = out.set(o.width, o.height)
}

object DisplayObjectUtil {
    /** The descendant at a path of child names separated by "/", or null. */
    fun findChildByPath(c: DisplayObjectContainer, path: String): DisplayObject? =
        path.split("/").fold(c as DisplayObject?) { o, name -> (o as? DisplayObjectContainer)?.getChildByName(name) }
}

object HitRectUtil {
    /** The object's own bounds. */
    fun create(o: DisplayObject) = Rectangle(o.x, o.y, o.width, o.height)
}

/** A tap on the stage, in screen coordinates. */
class TapEvent(val x: Float, val y: Float)

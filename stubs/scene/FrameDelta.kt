// Stand-in for the landscape engine: what changed in a landscape since the last frame, and its tints.
package scene

import landscape.Landscape
import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sprite.PathArt

/** A full update, the new landscape hour when the time changed, whether the light changed. */
class FrameDelta(val all: Boolean = false, val time: Float? = null, val light: Boolean = false)

/** Tints the art under the root for a render pass: "base" or "light". */
fun Landscape.applyColorTransform(ct: ColorTransform, root: DisplayObject, pass: String = "base") {
    if (root is PathArt) if (pass == "light") root.lightTransform = ct else root.colorTransform = ct
    if (root is DisplayObjectContainer) root.children.forEach { applyColorTransform(ct, it, pass) }
}

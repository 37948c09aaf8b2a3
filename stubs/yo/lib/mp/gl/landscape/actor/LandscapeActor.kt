// Stand-in for the landscape engine: an actor of the landscape, placed on screen by the camera.
package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeView
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.Vector3
import rs.lib.mp.pixi.DisplayObject

open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : GlActor(content) {
    val context get() = landscapeView.context
    override var x: Float
        get() = landscapeView.camera.project(Vector3(worldX, worldY, worldZ)).x
        set(_) {}
    override fun setScreenX(v: Float) { worldX = landscapeView.camera.unprojectX(v, worldZ) }
    final override var screenX: Float
        get() = x
        @JvmName("setScreenXTo")
        set(v) = setScreenX(v)
    override var y: Float
        get() = landscapeView.camera.project(Vector3(worldX, worldY, worldZ)).y
        set(_) {}
}

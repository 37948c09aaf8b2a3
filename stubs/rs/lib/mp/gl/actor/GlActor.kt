// Stand-in for the landscape engine: an actor with a world position, a content object and a script.
package rs.lib.mp.gl.actor

import rs.lib.mp.math.Vector2
import rs.lib.mp.math.Vector3
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

open class GlActor(val content: DisplayObject) : DisplayObjectContainer() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var vx = 0f
    var scale = 1f
    var zOrderUpdateEnabled = false
    /** The script that runs while the actor is on the stage. */
    var script: ActorScript? = null
    @JvmName("scriptOf")
    fun getScript() = script
    var isDisposed = false
        private set
    open val screenX: Float get() = x
    open val screenY: Float get() = y
    open val distanceMeters: Float get() = worldZ / 100f
    @JvmName("distanceMetersOf")
    fun getDistanceMeters() = distanceMeters
    var worldPositionXZ: Vector2
        get() = Vector2(worldX, worldZ)
        @JvmName("setWorldPositionXZTo")
        set(v) { worldX = v.x; worldZ = v.y }

    init {
        addChild(content)
    }

    @JvmName("setZOrderUpdateEnabledTo")
    fun setZOrderUpdateEnabled(v: Boolean) { zOrderUpdateEnabled = v }
    @JvmName("setWorldXTo")
    fun setWorldX(v: Float) { worldX = v }
    @JvmName("setWorldYTo")
    fun setWorldY(v: Float) { worldY = v }
    @JvmName("setWorldZTo")
    fun setWorldZ(v: Float) { worldZ = v }
    fun setWorldPositionXZ(v: Vector2) { worldPositionXZ = v }
    @JvmName("worldPositionXZOf")
    fun getWorldPositionXZ() = worldPositionXZ
    /** The depth the actor is drawn at, when it is not its world z. */
    var pseudoZ: Float? = null
        private set
    @JvmName("setPseudoZTo")
    fun setPseudoZ(z: Float) { pseudoZ = z }
    @JvmName("worldXOf")
    fun getWorldX() = worldX
    @JvmName("worldZOf")
    fun getWorldZ() = worldZ
    /** Moves the actor so that it stands at the screen x. */
    open fun setScreenX(v: Float) { x = v }
    fun setWorldPosition(v: Vector3) { worldX = v.x; worldY = v.y; worldZ = v.z }
    @JvmName("worldYOf")
    fun getWorldY() = worldY
    @JvmName("scaleOf")
    fun getScale() = scale
    fun getWorldPosition() = Vector3(worldX, worldY, worldZ)
    /** The position in the upright plane: x and height. */
    fun getWorldPositionXY() = Vector2(worldX, worldY)
    fun setWorldPositionXY(v: Vector2) { worldX = v.x; worldY = v.y }

    /** Runs the script on this actor, finishing the one that ran before. */
    fun runScript(s: ActorScript) {
        script?.finish()
        script = s
        s.start()
    }

    override fun onAdded() {
        val s = script ?: return
        if (stage != null && !s.isStarted && !s.isFinished) s.start()
    }

    fun dispose() {
        script?.finish()
        parent?.removeChild(this)
        isDisposed = true
    }
}

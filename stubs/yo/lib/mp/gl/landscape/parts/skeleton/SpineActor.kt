// Stand-in for the landscape engine: an actor showing a Spine skeleton. Loading is instant, art is blank.
package yo.lib.mp.gl.landscape.parts.skeleton

import landscape.LandscapeView
import rs.lib.mp.math.Vector2
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class SpineActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, SpineObject()) {
    val spineObject = content as SpineObject
    val spine get() = spineObject
    /** 1 faces left, 2 faces right. */
    var direction = 1
    var directory = ""
        private set

    fun setDirectory(d: String) { directory = d }
    fun setSkeletonDir(d: String) = setDirectory(d)
    fun setPath(d: String) = setDirectory(d)
    fun setAtlasName(n: String) {}
    /** Nothing is drawn: the draw layer and the mirroring are only kept. */
    fun setLayer(layer: Int) {}
    var flipX = false
    fun setSkeletonNames(n: Array<String>) {}
    fun setDefaultAnimation(n: String) { spineObject.state.setAnimation(0, n, true) }
    fun setSkeletons(n: Array<String>) = setSkeletonNames(n)
    fun setAnimationName(n: String) = setDefaultAnimation(n)
    @JvmName("setScaleTo")
    fun setScale(s: Float) { scale = s }
    fun onLoad(f: (SpineActor) -> Unit) = f(this)
    fun onLoaded(f: (SpineActor) -> Unit) = onLoad(f)
    @JvmName("setRotationTo")
    fun setRotation(r: Float) { rotation = r }
    fun addListener(f: (SpineActor) -> Unit) = onLoad(f)
    fun setSkin(s: String) = setDirectory(s)
    fun setAtlas(n: String) = setAtlasName(n)
    fun setSkeletonFiles(n: Array<String>) = setSkeletonNames(n)
    @JvmName("setDirectionTo")
    fun setDirection(d: Int) { direction = d }
    fun onReady(f: (SpineActor) -> Unit) = onLoad(f)
    /** Plays the clip once on track 0 at the given time scale, or queues it after the current one. */
    fun playAnimation(name: String, timeScale: Float) = spineObject.setAnimation(0, name, false).setTimeScale(timeScale)
    fun addAnimation(name: String, timeScale: Float, loop: Boolean) = spineObject.setAnimation(0, name, loop, true).setTimeScale(timeScale)
    @JvmName("spineOf")
    fun getSpine() = spineObject
    @JvmName("spineObjectOf")
    fun getSpineObject() = spineObject
    @JvmName("directionOf")
    fun getDirection() = direction
    /** Where the slot's bone stands in the world (x and height). */
    fun getSlotPosition(slot: String) =
        spineObject.getBonePosition(slot, 0f).let { Vector2(worldX + it.x * scale, worldY + it.y * scale) }
    private val onStage = mutableListOf<(SpineActor) -> Unit>()
    /** Runs f with this actor once it is on the stage: at once if it is, else when it is added. */
    fun subscribe(f: (SpineActor) -> Unit) = if (stage != null) f(this) else onStage.add(f).let {}
    override fun onAdded() {
        super.onAdded()
        if (stage != null) onStage.toList().also { onStage.clear() }.forEach { it(this) }
    }
    /** Runs f on the actor; the stand-in's actors are loaded at once, so it runs at once. */
    fun addAction(f: (SpineActor) -> Unit) = f(this)
}

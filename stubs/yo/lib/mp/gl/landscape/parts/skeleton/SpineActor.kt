// Stand-in for the landscape engine: an actor showing a Spine skeleton. Loading is instant, art is blank.
package yo.lib.mp.gl.landscape.parts.skeleton

import landscape.LandscapeView
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class SpineActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, SpineObject()) {
    val spineObject = content as SpineObject
    /** 1 faces left, 2 faces right. */
    var direction = 1
    var directory = ""
        private set

    fun setDirectory(d: String) { directory = d }
    fun setAtlasName(n: String) {}
    fun setSkeletonNames(n: Array<String>) {}
    fun setDefaultAnimation(n: String) { spineObject.state.setAnimation(0, n, true) }
    @JvmName("setScaleTo")
    fun setScale(s: Float) { scale = s }
    fun onLoad(f: (SpineActor) -> Unit) = f(this)
}

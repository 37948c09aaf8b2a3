// Stand-in for the landscape engine: a prop of a landscape, its art loaded from a path.
package sprite

import landscape.Landscape
import platform.Ticker
import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import scene.FrameDelta
import kotlin.math.floor

/** Blank art: every named part exists, empty, and takes a colour transform. */
class PathArt : DisplayObjectContainer() {
    var colorTransform: ColorTransform? = null
    var lightTransform: ColorTransform? = null
    var hitRect: Rectangle? = null

    override fun getChildByName(name: String): PathArt =
        super.getChildByName(name) as PathArt? ?: PathArt().also { it.name = name; addChild(it) }
}

/**
 * Attached to a landscape, the prop puts its art in a parent and is updated on each tick when the
 * landscape's minute (time) or its night (light) changes.
 */
open class PathActor(val path: String) {
    lateinit var landscape: Landscape
        private set
    val container = PathArt().also { it.name = path }
    /** The root that the landscape's tints are applied to. */
    val landscapeRoot get() = landscape.stage
    /** The view the prop is shown on. */
    val stage get() = landscape.view
    var isVisible = true
        private set
    var scale = 1f
        private set
    private var minute = -1f
    private var night = false
    private val tick: (Long) -> Unit = { update() }

    @JvmName("setScaleTo")
    fun setScale(v: Float) { scale = v }

    fun attach(landscape: Landscape, parent: DisplayObjectContainer) {
        this.landscape = landscape
        parent.addChild(container)
        minute = floor(landscape.context.hour * 60f)
        night = landscape.context.isNight()
        onInit()
        Ticker.add(tick)
    }

    fun dispose() {
        Ticker.remove(tick)
        container.parent?.removeChild(container)
        onDispose()
    }

    @JvmName("setVisibleTo")
    fun setVisible(v: Boolean) {
        if (v == isVisible) return
        isVisible = v
        onVisibilityChanged(v)
    }

    private fun update() {
        val hour = landscape.context.hour
        val m = floor(hour * 60f)
        val n = landscape.context.isNight()
        if (m == minute && n == night) return
        val delta = FrameDelta(time = if (m != minute) hour else null, light = n != night)
        minute = m
        night = n
        onUpdate(delta)
    }

    protected open fun onInit() {}
    protected open fun onDispose() {}
    protected open fun onUpdate(delta: FrameDelta) {}
    protected open fun onVisibilityChanged(visible: Boolean) {}
}

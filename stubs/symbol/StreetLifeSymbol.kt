// Stand-in for the landscape engine: a symbol of the street life: loaded, set up, staged at a point, ticked and tapped.
package symbol

import layer.SymbolLayer
import rs.core.p
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TapEvent
import rs.lib.mp.spine.SpineObject
import street.StreetLife

/** Its display object holds a shadow and the content, blank art that plays the base animation. */
open class StreetLifeSymbol(val streetLife: StreetLife, val name: String, val scale: Float) {
    val content = SpineObject()
    val shadow: DisplayObject? = DisplayObject()
    var displayObject: DisplayObjectContainer? = null
        private set
    var width = 0f
    var height = 0f
    /** In content units, around the symbol's point. */
    var hitRect = Rectangle(0f, 0f, 0f, 0f)
    var shape = ""
    var layer: SymbolLayer? = null
    private var maxSize = 0f
    private var baseWidth = 0f
    private var baseAnimation = ""
    private var speed = 1f

    fun setMaxSize(v: Float) { maxSize = v }
    fun setBaseWidth(v: Float) { baseWidth = v }

    fun stageAt(stage: Stage, x: Float, y: Float) {
        doLoad()
        doSetup()
        val d = DisplayObjectContainer()
        d.x = x
        d.y = y
        d.addChild(checkNotNull(shadow))
        d.addChild(content)
        displayObject = d
        stage.addChild(d)
        doStageAdded()
        p("$name $shape on ${layer?.name} staged at ($x, $y): rotation %.2f, shadow %.2f, size %.1f x %.1f, hit area $hitRect"
            .format(d.rotation, shadow.rotation, width, height))
    }

    fun hits(x: Float, y: Float): Boolean {
        val d = displayObject ?: return false
        return hitRect.contains((x - d.x) / scale, (y - d.y) / scale)
    }

    fun setBaseAnimation(name: String, speed: Float) {
        baseAnimation = name
        this.speed = speed
        p("${this.name} base animation $name at $speed")
        onIdle(0)
    }

    /** Frames left of the playing animation, at 30 a second. */
    fun frameCount(): Int = content.state.getCurrent(0)
        ?.let { ((it.trackDuration - it.trackTime) / it.timeScale * 30).toInt().coerceAtLeast(0) } ?: 0

    /** Plays the base animation again. */
    open fun onIdle(time: Long) {
        content.state.setAnimation(0, baseAnimation, false).setTimeScale(speed)
    }

    open fun doLoad() {}
    open fun doSetup() {}
    open fun doStageAdded() {}
    open fun doDispose() {}
    open fun doTap(e: TapEvent) = p("$name tapped at (%.0f, %.0f)".format(e.x, e.y))
    open fun tick(time: Long) = content.update(time / 1000f)
}

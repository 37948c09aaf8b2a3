// Stand-in for the landscape engine: the display tree. Nothing is drawn.
package rs.lib.mp.pixi

import hashing.NameHash
import rs.lib.mp.math.Vector2

open class DisplayObject {
    var name: String? = null
        set(v) { field = v; nameHash = NameHash.of(v) }
    var nameHash = 0
        private set
    open var x = 0f
    open var y = 0f
    var visible = true
    var alpha = 1f
    var color = 0
    var pivotY = 0f
    open var width = 0f
    open var height = 0f
    var rotation = 0f
    var parent: DisplayObjectContainer? = null
        internal set
    open val stage: Stage? get() = parent?.stage
    fun requireParent() = checkNotNull(parent)

    @JvmName("setVisibleTo")
    fun setVisible(v: Boolean) { visible = v }
    @JvmName("nameOf")
    fun getName() = name
    @JvmName("setNameTo")
    fun setName(n: String?) { name = n }
    @JvmName("setAlphaTo")
    fun setAlpha(a: Float) { alpha = a }
    @JvmName("alphaOf")
    fun getAlpha() = alpha
    @JvmName("isVisibleCall")
    fun isVisible() = visible
    var isVisible: Boolean
        @JvmName("isVisibleNow") get() = visible
        @JvmName("setIsVisible") set(v) { visible = v }

    /** Called when this object has been added to a parent. */
    internal open fun onAdded() {}
}

open class DisplayObjectContainer : DisplayObject() {
    val children = mutableListOf<DisplayObject>()

    open fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
        child.onAdded()
    }

    fun addActor(child: DisplayObject) = addChild(child)

    fun addChildAt(child: DisplayObject, index: Int) {
        child.parent?.removeChild(child)
        children.add(index, child)
        child.parent = this
        child.onAdded()
    }

    open fun getChildByName(name: String): DisplayObject? = children.find { it.name == name }

    fun removeChild(child: DisplayObject) {
        children.remove(child)
        child.parent = null
    }

    fun forEachChild(f: (DisplayObject) -> Unit) = children.toList().forEach(f)

    /** Containers are not moved in the stand-in, so local and global points are the same. */
    fun globalToLocal(p: Vector2): Vector2 = p.copy()
    fun globalToLocal(p: Vector2, out: Vector2): Vector2 = out.also { it.set(p.x, p.y) }
    fun localToGlobal(p: Vector2): Vector2 = p.copy()
}

/** The root of the display tree, with the pointer events. */
class Stage : DisplayObjectContainer() {
    val root: DisplayObjectContainer = this
    val onMotion = rs.lib.mp.event.Signal<RsMotionEvent?>()
    override val stage: Stage get() = this

    /** Brings the tree's screen places up to date; the stand-in's are always current. */
    fun update() {}
    fun getTicker() = platform.Ticker
    private val music = sound.MusicController()
    fun getMusicController() = music
    @get:JvmName("tickerOf")
    val ticker get() = getTicker()
}

/** A pointer event on the stage, in screen coordinates. */
class RsMotionEvent(var x: Float, var y: Float, private val down: Boolean = true) {
    var consumed = false
    fun isDown() = down
    fun isCancelled() = false
}

class Polyline : DisplayObject() {
    var points: Array<Vector2> = emptyArray()
        private set
    fun clear() { points = emptyArray() }
    fun setPoints(p: Array<Vector2>) { points = p }
    fun setColors(c: Array<rs.lib.mp.math.Color4>) {}
}

class Line : DisplayObject() {
    val start = Vector2()
    val end = Vector2()
    fun setStart(v: Vector2) = start.set(v.x, v.y)
    fun setEnd(v: Vector2) = end.set(v.x, v.y)
    fun setThickness(t: Float) {}
}

class Circle : DisplayObject() {
    fun setRadius(r: Float) { width = r * 2 }
}

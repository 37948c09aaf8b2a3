// Stand-in for the landscape engine: sheet parts, strips of animated water drawn as wave sheets.
package sheet

import game.GameRoot
import landscape.LandscapeView
import platform.Ticker
import rs.core.p
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor

enum class Layer { WATER }

/** A wave sheet's settings (cellWidth, cellHeight, x, span, period, baseY, velocity, waveHeight, opacity). */
class Sheet(val ticker: Ticker) {
    val params = LinkedHashMap<String, Float>()
    var duration = 0L
    var speed = 0f

    operator fun get(name: String) = params[name] ?: 0f
    fun setCellWidth(v: Float) { params["cellWidth"] = v }
    fun setCellHeight(v: Float) { params["cellHeight"] = v }
    fun setX(v: Float) { params["x"] = v }
    fun setSpan(v: Float) { params["span"] = v }
    fun setPeriod(v: Float) { params["period"] = v }
    fun setBaseY(v: Float) { params["baseY"] = v }
    fun setVelocity(v: Float) { params["velocity"] = v }
    fun setWaveHeight(v: Float) { params["waveHeight"] = v }
    fun setOpacity(v: Float) { params["opacity"] = v }
    override fun toString() = "span %.0f, period %.0f, base y %.0f, speed %.0f, duration $duration"
        .format(get("span"), get("period"), get("baseY"), speed)
}

/** Holds a part's main sheet and its reflection sheet within its bounds. */
class SheetContainer : DisplayObjectContainer() {
    var bounds = Rectangle(0f, 0f, 0f, 0f)
        private set
    private var sheet: Sheet? = null
    var reflectionSheet: Sheet? = null
        private set
    var reflectionHost: DisplayObject? = null
        private set

    @JvmName("setBoundsTo")
    fun setBounds(r: Rectangle) { bounds = r }
    fun setSheet(s: Sheet) { sheet = s }
    fun getSheet() = sheet
    @JvmName("setReflectionSheetTo")
    fun setReflectionSheet(s: Sheet) { reflectionSheet = s }
    @JvmName("setReflectionHostTo")
    fun setReflectionHost(o: DisplayObject) { reflectionHost = o }
}

/** What moves the water: the landscape's wind, in m/s. */
class WaterSource(private val view: LandscapeView) {
    fun getValue() = view.context.weather.wind
}

/**
 * A part of sheets, loaded from its path: attached to a view, it builds its sheets, then refreshes
 * them from the water source on each tick and tells when the main sheet's wave or opacity change.
 */
open class SheetPart(val path: String) {
    private val sheetContainer = SheetContainer()
    var content: LandscapeActor? = null
        private set
    private var layer: Layer? = null
    private var waterSource: WaterSource? = null
    var hasReflection = false
    var width = 0f
    var height = 0f
    var reflectionY = 0f
        private set
    private var shown = ""
    private val tick: (Long) -> Unit = { refresh() }

    fun setLayer(l: Layer) { layer = l }
    fun getScale() = GameRoot.getInstance().getView().getScale()
    fun getSheetContainer() = sheetContainer
    fun setSize(w: Float, h: Float) { width = w; height = h }
    @JvmName("setReflectionYTo")
    fun setReflectionY(y: Float) { reflectionY = y }
    fun getWaterSource() = checkNotNull(waterSource)
    fun isHidden() = content?.visible != true

    /** A sheet with the same settings, set up through applySheetParams. */
    fun createSheetCopy(s: Sheet) = Sheet(s.ticker).also {
        it.params.putAll(s.params)
        it.duration = s.duration
        it.speed = s.speed
        applySheetParams(it)
    }

    fun attach(view: LandscapeView, parent: DisplayObjectContainer) {
        waterSource = WaterSource(view)
        content = LandscapeActor(view, sheetContainer).also { it.name = path; parent.addChild(it) }
        buildSheets()
        if (hasReflection) attachToReflection()
        p("$path on layer $layer: bounds ${sheetContainer.bounds}, size %.0f x %.0f, sheet ${sheetContainer.getSheet()}, reflection ${sheetContainer.reflectionSheet ?: "none"}"
            .format(width, height))
        Ticker.add(tick)
        refresh()
    }

    fun detach() {
        Ticker.remove(tick)
        content?.let { it.parent?.removeChild(it) }
    }

    private fun refresh() {
        refreshSheet()
        sheetContainer.reflectionSheet?.let { applySheetParams(it) }
        val s = sheetContainer.getSheet() ?: return
        val now = "wave height %.6f, opacity %.2f".format(s["waveHeight"], s["opacity"])
        if (now != shown) p("$path: $now").also { shown = now }
    }

    protected open fun buildSheets() {}
    protected open fun applySheetParams(msheet: Sheet) {}
    protected open fun refreshSheet() {}
    protected open fun attachToReflection() {}
}

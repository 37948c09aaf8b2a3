/*
 * Draws pond water on the WATER layer as an animated sheet, with an optional slower reflection
 * sheet, sized from fixed bounds times the landscape scale. Wave height and opacity both derive
 * from the water source value. Opacity comes from mapping the range 0..20 onto 0.4..0.7. Wave
 * height comes from a curve over the value's magnitude, scaled by 0.03 and set to 0 while the part
 * is hidden. applySheetParams uses 2.5 times the wave height that refreshSheet uses.
 * attachToReflection hands the container a sibling named topReflection as reflection host.
 */
package app.scene

import curve.Curve
import curve.CurvePoint
import game.GameRoot
import geometry.Geometry
import hashing.NameHash as Hash
import kotlin.math.abs
import rs.lib.mp.pixi.Rectangle
import sheet.Layer
import sheet.Sheet
import sheet.SheetPart

/**
 * Pond water sprite-sheet part.
 *
 * Wave height and opacity of the sheets follow the water source value.
 */
class PondWaterPart : SheetPart("pond_water/water_part") {

    /**
     * Wave factor rises from 0.002 at 0 to 0.004 at 10, then drops to 0.001 at 15. At 10,
     * refreshSheet gets 0.004 × 0.03 = 0.00012 and applySheetParams gets 0.0003.
     */
    private val heightCurve = Curve(arrayOf(
        CurvePoint(0f, 0.002f),
        CurvePoint(10f, 0.004f),
        CurvePoint(15f, 0.001f)
    ))

    init {
        setLayer(Layer.WATER)
    }

    override fun buildSheets() {
        val ls = getScale()
        val b = bounds
        // With a scale of 2 the container bounds become 660 × 80, while setSize below stays at
        // 1040 × 1140 unscaled.
        getSheetContainer().setBounds(Rectangle(b.x * ls, b.y * ls, b.width * ls, b.height * ls))
        setSize(1040f, 1140f)

        val view = GameRoot.getInstance().getView()
        val ticker = view.getStage().getTicker()
        val sheetMain = Sheet(ticker)

        val sc = getSheetContainer()
        sc.setSheet(sheetMain)
        sheetMain.setCellWidth(5f * ls)
        sheetMain.duration = 1800L
        sheetMain.speed = 120f
        sheetMain.setVelocity(120f)
        sheetMain.setCellHeight(210f * ls)
        sheetMain.setX(165f * ls)
        sheetMain.setSpan(330f * ls)
        sheetMain.setPeriod(300f)
        sheetMain.setBaseY(920f)

        if (hasReflection) {
            // The reflection is copied from the main sheet, then narrowed to a span of 40·ls and
            // slowed to speed 20.
            val sheetReflection = createSheetCopy(sheetMain)
            sheetReflection.setSpan(40f * ls)
            sheetReflection.setBaseY(920f)
            sheetReflection.speed = 20f
            sc.setReflectionSheet(sheetReflection)
        }
    }

    override fun applySheetParams(msheet: Sheet) {
        msheet.setWaveHeight(computeWaveOffset() * 2.5f)
        msheet.setOpacity(computeAlpha())
    }

    override fun refreshSheet() {
        val sheet = (getSheetContainer().getSheet()) ?: throw IllegalStateException("Required value was null.")
        sheet.setWaveHeight(computeWaveOffset())
        sheet.setOpacity(computeAlpha())
    }

    override fun attachToReflection() {
        super.attachToReflection()
        // Throws IllegalStateException when the part has no content yet, so this must run after
        // content exists.
        val ground = (super.content) ?: throw IllegalStateException("Required value was null.")
        val parent = ground.requireParent()
        val hash = Hash.getNameHash("topReflection")
        var reflectionHost: rs.lib.mp.pixi.DisplayObject? = null
        // Takes the first sibling whose name hash matches; if none does, no reflection host is set
        // and the reflection Y is left as it was.
        for (child in parent.children) {
            if (child.nameHash == hash) {
                reflectionHost = child
                break
            }
        }
        if (reflectionHost != null) {
            getSheetContainer().setReflectionHost(reflectionHost)
            setReflectionY(1140f)
        }
    }

    private fun computeAlpha(): Float {
        return Geometry.mapRange(getWaterSource().getValue(), 0f, 20f, 0.4f, 0.7f)
    }

    private fun computeWaveOffset(): Float {
        val windStrength = getWaterSource().getValue()
        // The value is read before this check, but a hidden part always gets flat water.
        if (isHidden()) return 0f
        // abs makes negative source values give the same height as positive ones.
        val dh = heightCurve.evaluate(abs(windStrength)) as Float
        return dh * 0.03f
    }

    companion object {
        private val bounds = Rectangle(0f, 0f, 330f, 40f)
    }
}

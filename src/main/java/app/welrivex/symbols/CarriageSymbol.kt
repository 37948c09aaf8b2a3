/*
 * Sets up a street-life symbol with a random variant and base animation, random rotations for its
 * image and shadow, and a tap area anchored at the bottom centre. It counts taps and calls onIdle
 * on ticks where frameCount is zero.
 */
package app.welrivex.symbols

import layer.SymbolLayer
import variant.SymbolVariant
import q5.RandomUtil
import rs.lib.mp.math.Vector2
import street.StreetLife
import rs.lib.mp.pixi.PixiUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TapEvent
import symbol.StreetLifeSymbol
import strings.StringUtil
import kotlin.math.PI
import kotlin.math.max
import platform.Platform.random as Random

class CarriageSymbol(welriVex: StreetLife) : StreetLifeSymbol(welriVex, "CarriageSymbol", 0.35f) {
    private var tapCount = 0

    init {
        this.setMaxSize(85f)
        setBaseWidth(11.975f)
        this.shape = RandomUtil.pick(SymbolVariant.B)
        this.layer = SymbolLayer.default()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Each rotation is a random angle from 0 up to 360 degrees, converted to radians.
        checkNotNull(displayObject).rotation = (Random.nextFloat() * 360f * PI / 180.0).toFloat()
        checkNotNull(shadow).rotation = (Random.nextFloat() * 360f * PI / 180.0).toFloat()
        val margin = RandomUtil.nextFloat()
        val shadowMargin = (RandomUtil.nextFloat() * 30f).toInt()
        val b = Vector2()
        PixiUtil.getBounds(this.content, b)
        this.width = b[0] * this.scale
        this.height = b[1] * this.scale
        // the hit area is never smaller than the margins
        b[0] = max(b[0], (margin * 30f).toInt() / this.scale)
        b[1] = max(b[1], shadowMargin / this.scale)
        // The rectangle is centred horizontally and extends upward from the origin. For example,
        // scale 0.5 and margin 0.4 give a minimum width of 12 / 0.5 = 24.
        this.hitRect = Rectangle(-b[0] / 2f, -b[1], b[0], b[1])
    }

    override fun doTap(e: TapEvent) {
        super.doTap(e)
        tapCount += 1
    }

    override fun doLoad() {}

    override fun doSetup() {
        // The animation name is the prefix plus a zero-padded number from RandomUtil.randomInt(1,
        // 10).
        this.setBaseAnimation("baby-" + StringUtil.toPaddedString(RandomUtil.randomInt(1, 10)), 0.7f)
    }

    override fun tick(time: Long) {
        super.tick(time)
        // onIdle runs after the base tick whenever frameCount reports zero.
        if (this.frameCount() == 0) {
            onIdle(time)
        }
    }
}

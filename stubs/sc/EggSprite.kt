// Stand-in for the landscape engine: the sprite of an egg, tinted at random.
package sc

import rs.core.p
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.pelsaLix.Egg
import kotlin.random.Random

class EggSprite(private val egg: Egg, random: Random) : DisplayObject() {
    private var scale = 1f
    private var distance = 0f

    init {
        color = random.nextInt(0x1000000)
    }

    /** Sets the point in the container's coordinates. */
    fun placeOn(c: DisplayObjectContainer, x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun setScale(s: Float) { scale = s }
    @JvmName("setRotationTo")
    fun setRotation(r: Float) { rotation = r }
    fun setDistanceMeters(m: Float) { distance = m }

    override fun onAdded() {
        val c = checkNotNull(parent)
        p("egg ${egg.id} on ${c.name} at (%.2f, %.2f), child ${c.children.indexOf(this)}, scale %.2f, rotation %.2f, distance %.0f m, tint #%06x"
            .format(x, y, scale, rotation, distance, color))
    }
}

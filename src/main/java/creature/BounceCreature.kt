/*
 * Gives street creatures a one-shot vertical hop and positional sound. startBounce stores the
 * current worldY. Each tick after the delay lifts the creature along a triangle of height
 * amplitude over duration, then snaps it back to that stored base. playSound picks a random clip,
 * scales its volume by depth, and pans it by screen x.
 */
package creature

import q5.RandomUtil
import rc.Creature
import rg.Street
import kotlin.math.abs

abstract class BounceCreature(
    private val streetCreatureContext: StreetCreatureContext
) : Creature(streetCreatureContext) {

    private var amplitude = 40f
    private var duration = 250f
    private var delay = 0f
    @JvmField
    var sounds: Array<String>? = null
    @JvmField
    var scale = 1f

    private var bouncing = false
    private var elapsed = 0f
    private var baseWorldY = 0f

    fun getStreet(): Street {
        return streetCreatureContext.street
    }

    fun startBounce() {
        // A bounce already in progress is not restarted, so the stored base stays the resting
        // height.
        if (bouncing) return
        baseWorldY = worldY
        bouncing = true
        elapsed = 0f
    }

    protected fun playSound() {
        val renderer = landscapeView.pages.renderer ?: return
        val soundPool = sounds ?: return
        val name = RandomUtil.pick(soundPool)
        var volume = scale
        if (!getStreet().perspective.isNaN()) {
            val d = getStreet().perspective
            val dz = worldZ
            // Volume falls off with the square of the depth
            volume *= d * d / (dz * dz)
        }
        // Maps screen x from 0 to the view width onto -1 to 1, so the middle of the view gives 0.
        val pan = screenX / landscapeView.width * 2 - 1
        renderer.draw("core/$name", 1f.coerceAtMost(0f.coerceAtLeast(volume)),
            1f.coerceAtMost((-1f).coerceAtLeast(pan)))
    }

    fun setDuration(duration: Float) {
        this.duration = duration
    }

    fun setDelay(delay: Float) {
        this.delay = delay
    }

    fun setAmplitude(amplitude: Float) {
        this.amplitude = amplitude
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        if (isDisposed) return
        if (bouncing) {
            elapsed += delta.toFloat()
            val t = elapsed - delay
            // During the delay the elapsed time still grows but worldY is left unchanged.
            if (t < 0) return
            val progress = t / duration
            if (progress > 1) {
                elapsed = 0f
                bouncing = false
                worldY = baseWorldY
                return
            }
            // Triangular profile: 0 at both ends, 1 halfway through
            val bell = 2 * (0.5f - abs(progress - 0.5f))
            // Example: duration 250, amplitude 40, t 62.5 gives progress 0.25, bell 0.5, so the
            // creature is 20 above its base.
            worldY = baseWorldY + bell * amplitude
        }
    }
}

// Stand-in for the landscape engine: a creature of the street and the script that walks it across the view.
package rc

import landscape.LandscapeView
import rs.core.p
import rs.lib.mp.math.MathUtil
import rs.lib.mp.script.Script

/** What a creature gets from the landscape that hands it in. */
open class CreatureContext(val landscapeView: LandscapeView)

open class Creature(context: CreatureContext) {
    val landscapeView = context.landscapeView
    var name = ""
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var width = 0f
    val screenX get() = landscapeView.camera.projectX(worldX, worldZ)
    var isDisposed = false
        private set
    /** 1 heads left, 2 heads right. */
    @JvmField
    var direction = 1
    /** World units a second. */
    var speed = 200f
    /** A paused creature does not walk on its own: its script walks it. */
    var paused = false
        private set

    fun setPaused(v: Boolean) { paused = v }
    fun getDirection() = direction
    fun walk(delta: Long) { worldX += MathUtil.toSign(direction) * speed * delta / 1000f }

    open fun tick(delta: Long) {
        if (!paused) walk(delta)
    }

    /** Reports that the creature has left the street; it is disposed. */
    fun exited() {
        p("$name exited at x %.0f".format(worldX))
        isDisposed = true
    }
}

/** Turns the creature toward the middle of the view, ticks it and finishes once it has walked out of the view. */
open class CreatureScript(val v: Creature) : Script() {
    val disposed get() = v.isDisposed

    fun moveToX(x: Float) { v.worldX = x }

    open fun onEnter() {
        v.direction = if (v.worldX < 0f) 2 else 1
        p("${v.name} enters from the ${if (v.direction == 2) "left" else "right"} at x %.0f".format(v.worldX))
    }

    /** Called when the script finishes. */
    open fun onExit() {}

    override fun doStart() = onEnter()

    override fun doTick(delta: Long) {
        if (v.paused) v.walk(delta)
        v.tick(delta)
        if (if (v.direction == 2) v.screenX > v.landscapeView.width else v.screenX < 0f) finish()
    }

    override fun doFinish() = onExit()
}

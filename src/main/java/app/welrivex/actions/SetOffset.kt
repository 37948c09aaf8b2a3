package app.welrivex.actions

import rs.lib.mp.math.Vector2

/**
 * Sets the x and z offset for this object relative to the path.
 */
class SetOffset(private val offsetX: Float, private val offsetZ: Float) : Action() {
    override val label: String = "setOffsetXZ($offsetX,$offsetZ)"

    constructor(offsetX: Int, offsetZ: Int) : this(offsetX.toFloat(), offsetZ.toFloat());
    constructor(v: Vector2) : this(v[0], v[1]);

    /**
     * Takes effect at once and hands control back on the same step.
     */
    override fun begin() {
        stage.moveOffset.set(offsetX, offsetZ)
        switchToThinking()
    }
}

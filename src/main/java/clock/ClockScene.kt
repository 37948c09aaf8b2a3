/*
 * Runs a clock drawn inside a path actor and keeps its colours in line with the landscape light.
 * onInit adds a hit rect if none exists, creates the ClockController and does a first update.
 * After that, frames that change the time (or everything) update the hands and colours, and frames
 * that change only the light update the colours.
 */
package clock

import rs.lib.mp.pixi.ColorTransforms
import rs.lib.mp.pixi.HitRectUtil
import scene.FrameDelta
import scene.applyColorTransform
import sprite.PathActor

class ClockScene(path: String, pscale: Float): PathActor(path) {
    private lateinit var clock: ClockController

    init {
        setScale(pscale)
    }

    private fun updateClock() {
        clock.update()
        updateColors()
    }

    private fun updateColors() {
        val isNight = landscape.context.isNight()
        val insideTransform = ColorTransforms.instance.baseTransform
        landscape.applyColorTransform(insideTransform, landscapeRoot)
        val outsideTransform = ColorTransforms.instance.lightTransform
        landscape.applyColorTransform(outsideTransform, landscapeRoot, "light")
        val faceImage = container.getChildByName("face")
        val hourHandle = container.getChildByName("hour_handle")
        val minuteHandle = container.getChildByName("minute_handle")
        // At night the face takes the light transform, so it reads as lit against the dark scene;
        // the hands always keep the base transform.
        faceImage.colorTransform = if (!isNight) insideTransform else outsideTransform
        hourHandle.colorTransform = insideTransform
        minuteHandle.colorTransform = insideTransform
    }

    override fun onDispose() {
        clock.dispose()
    }

    override fun onInit() {
        if (container.hitRect == null) {
            container.hitRect = HitRectUtil.create(container)
        }
        // The lateinit clock exists only from here on, so onUpdate, onVisibilityChanged or
        // onDispose running before onInit would throw UninitializedPropertyAccessException.
        clock = ClockController(stage, container)
        clock.setVisible(isVisible)
        updateClock()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.time != null) {
            updateClock()
        } else if (delta.light) updateColors()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        clock.setVisible(visible)
    }

}
